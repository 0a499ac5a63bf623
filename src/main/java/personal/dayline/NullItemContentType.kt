/*
 * Content-type lambda that ignores its item and always returns null.
 */
package personal.dayline

/**
 * Every item therefore shares the same null content type.
 */
val NullItemContentType: (Any?) -> Any? = { null }
