/*
 * Sorts nutrition profiles in ascending order of their from value via compareValues.
 */
package personal.dayline

import kotlin.comparisons.compareValues

private class NutritionProfileOrder : Comparator<NutritionProfile> {
    override fun compare(first: NutritionProfile, second: NutritionProfile): Int =
        compareValues(first.from, second.from)
}
