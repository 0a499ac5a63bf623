package personal.dayline

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The week slide card: follows the drag, flies off along its release path, and hosts the slides. */
@Composable
internal fun BoxWithConstraintsScope.WeekSlidesContent(
    phase: Animatable<Float, AnimationVector1D>,
    threshold: Float,
    scope: CoroutineScope,
    page: MutableIntState,
    close: () -> Unit,
    released: MutableState<Offset?>,
    drag: MutableState<Offset>,
    stats: WeekStats,
    end: LocalDate,
    showWeekNavigation: Boolean,
    earlier: () -> Unit,
    later: () -> Unit,
    celebrate: Boolean,
    celebrationFrame: Float?,
    reports: Map<String, ReportText>,
    retry: (Pending) -> Unit,
    quest: Quest,
    progress: QuestProgress,
    earlierStats: WeekStats,
    changeQuest: (String) -> Unit,
    refresh: () -> Unit,
) {
    val density = LocalDensity.current
    val screenW = with(density) { maxWidth.toPx() }
    val screenH = with(density) { maxHeight.toPx() }
    // Follows the finger while dragging; once released, the card follows its flight path driven by phase.
    val translation: GraphicsLayerScope.() -> Unit = remember(screenW, screenH, phase) {
        {
            // While released is null the card sits at the raw drag offset; once set, reportFlight
            // places it along the flight path for the current phase. These state reads happen
            // inside the layer block, so each frame only redraws the layer instead of recomposing.
            val base = released.value?.let { reportFlight(drag.value, it, screenW, screenH, phase.value) }
                ?: drag.value
            translationX = base.x
            translationY = base.y
            // Tilt grows 11 degrees per screen width of horizontal offset, capped at 16: on a 1000
            // px screen, 500 px gives 5.5 degrees and 1500 px hits the cap.
            rotationZ = (base.x / screenW * 11f).coerceIn(-16f, 16f)
        }
    }
    Surface(
        modifier = Modifier
            .widthIn(max = 440.dp)
            .fillMaxWidth(0.9f)
            .heightIn(max = maxHeight * 0.85f)
            .graphicsLayer(translation)
            .pointerInput(page.intValue) {
                // The detector restarts whenever the page changes.
                detectDragGestures(
                    onDrag = { change, amount ->
                        change.consume()
                        drag.value += amount
                    },
                    onDragEnd = {
                        val offset = drag.value
                        if (offset.getDistance() > threshold) {
                            // Set before launching, so the next frame already draws the flight
                            // path. drag keeps the release offset as its starting point.
                            released.value = offset
                            scope.launch {
                                // Resets any earlier flight's phase so the path starts from the
                                // release point. close runs only after the animation finishes,
                                // never if the coroutine is cancelled.
                                phase.snapTo(0f)
                                phase.animateTo(1f)
                                close()
                            }
                        } else {
                            // A drag shorter than threshold, measured as straight-line pixels,
                            // jumps straight back without animating.
                            drag.value = Offset.Zero
                        }
                    },
                )
            },
        shape = RoundedCornerShape(26.dp),
        color = Color(0xFF24352F),
        contentColor = Color(0xFFE6F0DF),
        shadowElevation = 12.dp,
    ) {
        WeekSlidesBody(
            stats, end, showWeekNavigation, earlier, later, close, celebrate, celebrationFrame, page,
            reports, retry, quest, progress, earlierStats, changeQuest, refresh, scope, phase, released, drag,
        )
    }
}
