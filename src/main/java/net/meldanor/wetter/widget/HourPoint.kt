/*
 * Holds one forecast hour's label, values and icon, all as strings.
 */
package net.meldanor.wetter.widget

data class HourPoint(
    val label: String,
    val temp: String,
    val pop: String,
    val mm: String,
    val icon: String,
)
