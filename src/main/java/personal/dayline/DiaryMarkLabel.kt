/*
 * Holds a file-private function value that wraps activityMarkLabel for mark labels.
 */
package personal.dayline

private val diaryMarkLabel: (ActivityMark) -> String = ::activityMarkLabel
