/*
 * Value type grouping age, height, weight, a male flag and activity level.
 */
package personal.dayline

data class EnergyProfile(
    val age: Int,
    val height: Double,
    val weight: Double,
    val male: Boolean,
    val activity: EnergyActivity,
)
