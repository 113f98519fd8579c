package net.meldanor.wetter.widget

import android.content.Context
import android.content.res.Configuration
import android.util.Log
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import net.meldanor.wetter.R
import net.meldanor.wetter.data.WeatherStore
import net.meldanor.wetter.data.WidgetStore

class WeatherWidget : GlanceAppWidget(R.layout.widget_loading) {

    /**
     * Exact mode renders once per actual widget size.
     */
    override val sizeMode: SizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Ohne gültige Widget-ID bleibt nur die feste Ersatzansicht.
        val id32 = try {
            GlanceAppWidgetManager(context).getAppWidgetId(id)
        } catch (t: Exception) {
            Log.e("MeldanorWeather", "Widget-ID", t)
            provideContent { }
        }
        // Without a stored place, no snapshot is read. WeatherView.build then shows the
        // place-choosing prompt.
        val place = WidgetStore.get(context, id32)
        val snap = place?.let { WeatherStore.read(context, it.key()) }
        // A parse failure in the weather data yields an error face instead of failing the widget.
        // It keeps the place's URL and key for the tap target.
        val ui = try {
            WeatherView.build(context, place, snap)
        } catch (t: Exception) {
            Log.e("MeldanorWeather", "Widget-Daten", t)
            // Ersatzansicht mit Hinweis auf den Datenfehler
            WidgetUi(
                "Meldanor Weather",
                "Datenfehler",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                emptyList(),
                null,
                false,
                place?.siteUrl().orEmpty(),
                place?.key().orEmpty(),
                false,
            )
        }
        // Scheitern die Symbole, wird ohne sie gezeichnet.
        val pictures = try {
            // The count of 5 matches the five hours built in WeatherView.build, so every shown
            // hour gets its icon.
            IconFactory.bitmaps(context, WeatherView.iconNames(ui, 5))
        } catch (t: Exception) {
            Log.w("MeldanorWeather", "Widget-Symbole", t)
            // An empty map means each icon is simply absent when drawing.
            emptyMap()
        }
        // Nachtmodus des Systems wählt die Farbpalette.
        val night = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        // The palette is chosen at composition time. A later switch of night mode shows only after
        // the widget is rendered again.
        provideContent { WidgetFace(id32, ui, pictures, if (night) darkInk() else lightInk()) }
    }
}
