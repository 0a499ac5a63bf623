package personal.dayline

/** Per-day activity mark shown on the calendar. */
enum class ActivityMark { Rest, Regular, High, Pencil, Red }
