/*
 * Wraps a pending job and a diary state as a no-argument click handler that passes the job to the
 * state's send.
 */
package personal.dayline

internal class SendJobAction(
    private val state: DiaryState,
    private val job: Pending,
) : () -> Unit {
    override fun invoke() {
        state.send(job)
    }
}
