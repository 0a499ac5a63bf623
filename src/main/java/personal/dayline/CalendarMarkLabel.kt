/*
 * Exposes activityMarkLabel as a function value for calendar mark labels.
 */
package personal.dayline

internal val calendarMarkLabel: (ActivityMark) -> String = ::activityMarkLabel
