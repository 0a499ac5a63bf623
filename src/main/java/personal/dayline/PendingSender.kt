/*
 * Wraps DiaryState as a plain function so each Pending passed in goes to its send.
 */
package personal.dayline

class PendingSender(private val diaryState: DiaryState) : (Pending) -> Unit {
    override fun invoke(pending: Pending) {
        diaryState.send(pending)
    }
}
