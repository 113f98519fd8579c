package net.meldanor.wetter.widget

import androidx.compose.ui.graphics.Color

/** Colour set used when drawing the widget. */
internal data class Ink(
    val bg: Color,
    val ink: Color,
    val muted: Color,
    val precip: Color,
    val warn: Color,
    val hint: Color,
    val crit: Color,
)
