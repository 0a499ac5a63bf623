/*
 * Names the three lists of thoughts that a user can choose between.
 */
package personal.dayline

internal enum class ThoughtList { Ideas, Recordings, Summaries }
