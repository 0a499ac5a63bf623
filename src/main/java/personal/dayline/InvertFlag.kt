/*
 * Holds a private suspend helper that returns the logical negation of its argument.
 */
package personal.dayline

private suspend fun invertFlag(value: Boolean): Boolean = !value
