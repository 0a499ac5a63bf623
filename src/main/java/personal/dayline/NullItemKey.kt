/*
 * Key lambda that ignores its item and always returns null.
 */
package personal.dayline

val NullItemKey: (Any?) -> Any? = { null }
