/*
 * Draws a workout category as an icon. workoutIcon maps a category string to a drawable resource,
 * and WorkoutGlyph renders that drawable tinted in the given color. Any category not in the list
 * falls back to workout_other.
 */
package personal.dayline

import androidx.annotation.DrawableRes
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

/**
 * The match is exact and case-sensitive, so "Running" resolves to workout_other.
 */
@DrawableRes
fun workoutIcon(category: String): Int = when (category) {
    "running" -> R.drawable.workout_running
    "cycling" -> R.drawable.workout_cycling
    "swimming" -> R.drawable.workout_swimming
    "walking" -> R.drawable.workout_walking
    "hiking" -> R.drawable.workout_hiking
    "strength" -> R.drawable.workout_strength
    "yoga" -> R.drawable.workout_yoga
    "stretching" -> R.drawable.workout_stretching
    "gymnastic" -> R.drawable.workout_gymnastic
    "skiing" -> R.drawable.workout_skiing
    "skating" -> R.drawable.workout_skating
    "basketball" -> R.drawable.workout_basketball
    "volleyball" -> R.drawable.workout_volleyball
    "tennis" -> R.drawable.workout_tennis
    "football" -> R.drawable.workout_football
    "cardio" -> R.drawable.workout_cardio
    "dance" -> R.drawable.workout_dance
    "martial_arts" -> R.drawable.workout_martial_arts
    "rowing" -> R.drawable.workout_rowing
    "jump_rope" -> R.drawable.workout_jump_rope
    "climbing" -> R.drawable.workout_climbing
    else -> R.drawable.workout_other
}

@Composable
fun WorkoutGlyph(category: String, color: Color, modifier: Modifier) {
    // The content description is null, so the icon is treated as decorative. The tint recolors the
    // drawable with the given color.
    Icon(painterResource(workoutIcon(category)), null, modifier, tint = color)
}
