/*
 * An IOException that keeps a numeric HTTP status code alongside its message.
 */
package personal.dayline

import java.io.IOException

class DiaryHttpException(val code: Int, message: String) : IOException(message)
