/*
 * Builds a pointer handler for week slides that adds drag movement into shared offset state. On
 * release it hands off to advance or snaps back. Movement and cancel resets take effect only while
 * released is null, so they stop once it holds a value.
 */
package personal.dayline

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler

import kotlinx.coroutines.CoroutineScope

fun weekSlidesDrag(
    threshold: Float,
    drag: MutableState<Offset>,
    scope: CoroutineScope,
    released: MutableState<Offset?>,
    phase: Animatable<Float, AnimationVector1D>,
    close: () -> Unit,
    page: MutableIntState
): PointerInputEventHandler = PointerInputEventHandler {
    detectDragGestures(
        onDragEnd = {
            // A long enough swipe turns the slide, a short one snaps back
            if (drag.value.getDistance() >= threshold) {
                // Passes the final offset along; for example, a 300 px swipe with threshold 200
                // advances.
                advance(scope, released, phase, close, page, drag, drag.value)
            } else {
                drag.value = Offset.Zero
            }
        },
        onDragCancel = {
            if (released.value == null) drag.value = Offset.Zero
        }
    ) { change, dragAmount ->
        if (released.value == null) {
            // Consumed so other gesture handlers don't also act on this movement.
            change.consume()
            drag.value = drag.value + dragAmount
        }
    }
}
