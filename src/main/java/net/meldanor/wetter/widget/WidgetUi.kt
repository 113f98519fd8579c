package net.meldanor.wetter.widget

/** Was das Widget zum Zeichnen braucht. */
data class WidgetUi(
    val title: String,
    val hint: String,
    val place: String,
    val temp: String,
    val description: String,
    val icon: String,
    val feels: String,
    val wind: String,
    val pop: String,
    val range: String,
    val stand: String,
    val hours: List<HourPoint>,
    val warning: WarningLine?,
    val unconfirmed: Boolean,
    val url: String,
    val placeKey: String,
    val ready: Boolean,
)
