/*
 * Runs one pulse that fades from full to zero over 820 ms.
 */
package personal.dayline

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun runPulse(pulse: Animatable<Float, AnimationVector1D>) {
    // Snapping first restarts the pulse from 1, even mid-fade.
    pulse.snapTo(1f)
    pulse.animateTo(0f, tween(durationMillis = 820))
}
