/*
 * Nutrition values that apply from a date on; calories and factor may be null.
 */
package personal.dayline

import java.time.LocalDate

data class NutritionProfile(val from: LocalDate, val calories: Double?, val factor: Double?)
