/*
 * Four activity levels, each carrying a fixed Russian display title.
 */
package personal.dayline

enum class EnergyActivity(val title: String) {
    Inactive("Мало движения"),
    Low("Немного активен"),
    Active("Активен"),
    High("Много движения"),
}
