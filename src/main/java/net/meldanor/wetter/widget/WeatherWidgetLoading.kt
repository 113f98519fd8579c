package net.meldanor.wetter.widget

import androidx.compose.runtime.Composable

/** Placeholder content while the widget is loading. */
private val WeatherWidgetLoading: @Composable () -> Unit = {
    Empty(
        0,
        WidgetUi(
            "Nimbus Weather", "Widget wird geladen …", "", "", "", "", "", "", "", "", "",
            emptyList(), null, false, "", "", false
        ),
        lightInk()
    )
}
