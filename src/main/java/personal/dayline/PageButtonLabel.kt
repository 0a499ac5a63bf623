package personal.dayline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

/**
 * Reading intValue in composition recomposes the label on page change; indexes above 3 get the
 * middle label.
 */
internal class PageButtonLabel(private val pageState: MutableIntState) {
    @Composable
    operator fun invoke(button: RowScope) {
        // First page starts the slides, the last one (3) finishes them.
        Text(if (pageState.intValue == 0) "Посмотреть" else if (pageState.intValue == 3) "Готово" else "Дальше")
    }
}
