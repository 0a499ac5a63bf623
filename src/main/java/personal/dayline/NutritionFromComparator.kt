/*
 * Orders nutrition profiles by from, with null values first.
 */
package personal.dayline

class NutritionFromComparator<T> : Comparator<NutritionProfile> {
    override fun compare(a: NutritionProfile, b: NutritionProfile) = compareValues(a.from, b.from)
}
