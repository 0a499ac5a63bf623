/*
 * Exposes quest loading as a suspend function value that returns readQuests for the stored
 * context.
 */
package personal.dayline

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class WeekQuestsLoader(private val context: Context) : suspend (CoroutineScope) -> List<Quest> {
    override suspend fun invoke(scope: CoroutineScope): List<Quest> = readQuests(context)
}
