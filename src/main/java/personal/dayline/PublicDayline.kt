/*
 * Declares the public service address and a diary-sending check that always returns true.
 */
package personal.dayline

import android.content.Context

private const val KEY_ALIAS = "dayline.public.authentication"
const val PUBLIC_ENDPOINT = "https://dayline.example"

fun canSendDiary(context: Context): Boolean = true
