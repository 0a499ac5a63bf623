/*
 * A day's calorie and protein totals paired with their goals.
 */
package personal.dayline

data class NutritionDay(
    val calories: Double,
    val protein: Double,
    val calorieGoal: Double,
    val proteinGoal: Double,
)
