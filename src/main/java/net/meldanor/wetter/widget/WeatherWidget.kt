/*
 * Hosts the Glance home-screen widget. provideGlance resolves the app-widget ID, and its
 * composition reads the widget's place from WidgetStore and the cached snapshot from WeatherStore.
 * It turns both into a WidgetUi through WeatherView.build, renders the needed icons and picks a
 * light or dark palette from the system night mode. WidgetFace then lays everything out for the
 * exact widget size, from a bare dataset up to a report with hourly columns and a warning line.
 * Taps open the app at the place's URL, reopen this widget's configuration screen, or broadcast a
 * refresh for the place key, and data or icon failures fall back to plainer faces.
 */
package net.meldanor.wetter.widget

import android.content.Context
import android.content.res.Configuration
import android.util.Log
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState
import net.meldanor.wetter.R
import net.meldanor.wetter.data.WeatherStore
import net.meldanor.wetter.data.WidgetStore
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionSendBroadcast
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import net.meldanor.wetter.BuildConfig
import net.meldanor.wetter.StartActivity
import net.meldanor.wetter.WeatherActivity

/**
 * The layout passed here is the one Glance shows when composing the widget fails.
 */
class WeatherWidget : GlanceAppWidget(R.layout.widget_loading) {

    /**
     * Exact mode composes for the widget's actual size, which is what LocalSize reports to
     * WidgetFace.
     */
    override val sizeMode: SizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Ohne gültige Widget-ID bleibt nur die feste Ersatzansicht.
        val widgetId = try {
            GlanceAppWidgetManager(context).getAppWidgetId(id)
        } catch (t: Exception) {
            Log.e("MeldanorWeather", "Widget-ID", t)
            // provideContent does not return, so on failure the method stops here with a blank
            // face, and widgetId below is always a resolved ID.
            provideContent { }
        }
        // Each update() hands the running session a new state. Reading it here recomposes the face,
        // so the stores are read again and fetched data shows at once.
        provideContent {
            currentState<Preferences>()
            val place = WidgetStore.get(context, widgetId)
            // The snapshot is read only when a place is assigned; with no place, build receives
            // two nulls and returns the choose-a-place prompt.
            val snap = place?.let { WeatherStore.read(context, it.key()) }
            // On an exception the fallback still carries the place's URL and key when a place
            // exists. The face then skips Empty and, because ready is false, shows the short
            // title-plus-"Ort" view. Without a place, the blank URL leads to Empty instead.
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
                // Five matches the largest number of hour columns the face draws.
                IconFactory.bitmaps(context, WeatherView.iconNames(ui, 5))
            } catch (t: Exception) {
                Log.w("MeldanorWeather", "Widget-Symbole", t)
                emptyMap()
            }
            // Nachtmodus des Systems wählt die Farbpalette.
            val night = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
            // The palette is chosen once per composition from the configuration of the context
            // passed in.
            WidgetFace(widgetId, ui, pictures, if (night) darkInk() else lightInk())
        }
    }
}


// The face of the desktop widget. The report area opens the app at the
// place's page; the footer row carries its own place and refresh controls.

internal const val EXTRA_PLACE_KEY = "placeKey"

@Composable
internal fun WidgetFace(widgetId: Int, ui: WidgetUi, icons: Map<String, Bitmap>, ink: Ink) {
    val context = LocalContext.current
    val size = LocalSize.current

    // Three sizes, three treatments: small is a dataset, medium a card, large
    // the local weather report.
    val wide = size.width >= 200.dp
    // Example: a 250×120 dp widget is wide but not extended, so it shows the extra line and four
    // hours but no warnings. Below 200 dp width, only the report and the footer remain.
    val extended = size.width >= 200.dp && size.height >= 170.dp

    // The app is opened through StartActivity with the place's URL. NEW_TASK is set because the
    // start comes from the home screen rather than from an activity.
    val open = actionStartActivity(
        Intent(context, StartActivity::class.java)
            .putExtra(WeatherActivity.EXTRA_URL, ui.url)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
    // An explicit broadcast to this app's own receiver carries the place key, so the refresh
    // targets this widget's place.
    val refresh = actionSendBroadcast(
        Intent(context, WidgetRefreshReceiver::class.java)
            .putExtra(EXTRA_PLACE_KEY, ui.placeKey)
            .setPackage(context.packageName),
    )

    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(ColorProvider(ink.bg))
            .cornerRadius(20.dp)
            .padding(12.dp),
    ) {
        // A blank URL only comes from the prompt shapes: no usable place, or a data error without
        // a place.
        if (ui.url.isBlank()) {
            Empty(widgetId, ui, ink)
            return@Column
        }
        // This covers data that is not ready: no snapshot yet, or a data error with a known place.
        if (!ui.ready) {
            // Picked but not fetched yet: the title opens the app, "Ort"
            // picks the place again.
            Column(
                modifier = GlanceModifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    ui.title,
                    modifier = GlanceModifier.fillMaxWidth().clickable(open),
                    style = style(ink.ink, 16.sp, FontWeight.Bold),
                    maxLines = 2,
                )
                Text(
                    "Ort",
                    modifier = GlanceModifier.padding(top = 8.dp).clickable(placeAction(widgetId)),
                    style = style(ink.precip, 12.sp, FontWeight.Medium),
                )
            }
            return@Column
        }

        // The weight lets the tappable report take all the space left over, which keeps the footer
        // row at the bottom.
        Column(
            modifier = GlanceModifier.defaultWeight().fillMaxWidth().clickable(open),
        ) {
            // The report: place, temperature, condition and the day's range,
            // with the icon beside them.
            Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = GlanceModifier.defaultWeight()) {
                    Text(
                        ui.place,
                        style = style(ink.muted, 12.sp, FontWeight.Medium),
                        maxLines = 1,
                    )
                    Text(
                        ui.temp,
                        style = style(ink.ink, 32.sp, FontWeight.Bold),
                        maxLines = 1,
                    )
                    Text(
                        ui.description,
                        style = style(ink.ink, 13.sp, FontWeight.Normal),
                        maxLines = 1,
                    )
                    // The day's span, when known.
                    if (ui.range.isNotBlank()) Text(
                        ui.range,
                        style = style(ink.muted, 12.sp, FontWeight.Normal),
                        maxLines = 1,
                    )
                }
                // If no bitmap was rendered for the icon, nothing is drawn and the text column
                // takes the full width.
                Icon(icons[ui.icon], ui.description, size = 40.dp)
            }
            // Wide faces: feels-like, wind and rain chance, then the next hours.
            if (wide) {
                Spacer(GlanceModifier.height(6.dp))
                // Blank parts are dropped and the rest are joined with three spaces: "Gefühlt 3°",
                // "" and "Regen 40 %" give "Gefühlt 3°   Regen 40 %".
                Text(
                    listOf(ui.feels, ui.wind, ui.pop).filter { it.isNotBlank() }.joinToString("   "),
                    style = style(ink.muted, 12.sp, FontWeight.Normal),
                    maxLines = 2,
                )
                Spacer(GlanceModifier.height(6.dp))
                // Four columns are shown at the wide size and five at the extended size, and the
                // extended columns also show rain details.
                Hours(ui.hours.take(if (extended) 5 else 4), icons, ink, extended)
            }
            // Active warnings, large size only.
            if (extended) {
                Spacer(GlanceModifier.height(6.dp))
                WarningRow(ui, ink)
            }
        }

        // The footer is drawn outside the clickable report, so its own taps do not also open the
        // app.
        Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = GlanceModifier.defaultWeight()) {
                Text(ui.stand, style = style(ink.muted, 11.sp, FontWeight.Normal), maxLines = 1)
                // The app's version name is shown under the Stand line.
                Text(BuildConfig.VERSION_NAME, style = style(ink.muted, 11.sp, FontWeight.Normal), maxLines = 1)
            }
            // The place picker: opens the widget's own configuration screen.
            Text(
                "Ort",
                modifier = GlanceModifier
                    .padding(horizontal = 8.dp, vertical = 8.dp)
                    .clickable(placeAction(widgetId)),
                style = style(ink.precip, 13.sp, FontWeight.Medium),
            )
            Text(
                "Neu",
                modifier = GlanceModifier
                    .padding(horizontal = 8.dp, vertical = 8.dp)
                    .clickable(refresh),
                style = style(ink.precip, 13.sp, FontWeight.Medium),
            )
        }
    }
}

// The neutral note shown while warnings are unconfirmed.
private fun WidgetUi.warningText(): String {
    return "Warnungen nicht best" + "\u00e4tigt" // ä without a literal non-ASCII source byte
}

@Composable
private fun Icon(bitmap: Bitmap?, description: String, size: Dp) {
    // A missing bitmap draws nothing at all, so the text around it moves up or closes the gap.
    if (bitmap == null) return
    Image(ImageProvider(bitmap), description, GlanceModifier.size(size))
}

// The place picker as an action: the widget's own configuration screen, never
// the app.
@Composable
internal fun placeAction(appWidgetId: Int) = actionStartActivity(
    Intent(LocalContext.current, ConfigureActivity::class.java)
        .putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
)

/**
 * The whole area is one tap target that opens the configuration screen for this widget ID.
 */
@Composable
internal fun Empty(widgetId: Int, ui: WidgetUi, ink: Ink) {
    // Not configured or no data: the widget names what it shows, and tapping
    // it opens the place picker.
    Column(
        modifier = GlanceModifier.fillMaxSize().clickable(placeAction(widgetId)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // "Sample Weather" stands in only when the title is blank.
        Text(
            ui.title.ifBlank { "Sample Weather" },
            style = style(ink.ink, 16.sp, FontWeight.Bold),
            maxLines = 2,
        )
        if (ui.hint.isNotBlank()) Text(
            ui.hint,
            style = style(ink.muted, 12.sp, FontWeight.Normal),
            maxLines = 3,
        )
    }
}

@Composable
internal fun Hours(points: List<HourPoint>, icons: Map<String, Bitmap>, ink: Ink, extended: Boolean) {
    // With no hour points, no row is added, so no empty space is left behind.
    if (points.isEmpty()) return
    Row(modifier = GlanceModifier.fillMaxWidth()) {
        for (point in points) Column(
            modifier = GlanceModifier.defaultWeight(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(point.label, style = style(ink.muted, 11.sp, FontWeight.Medium), maxLines = 1)
            Icon(icons[point.icon], point.temp, size = 22.dp)
            Text(point.temp, style = style(ink.ink, 13.sp, FontWeight.Bold), maxLines = 1)
            // Extended size: this hour's rain chance and, when given, its
            // millimetres.
            if (extended && point.pop.isNotBlank()) Text(
                point.pop.removePrefix("Regen "),
                style = style(ink.precip, 11.sp, FontWeight.Normal, TextAlign.Center),
                maxLines = 1,
            )
            // Millimetres are shown only when the slot had precipitation above zero, since the
            // text is otherwise empty.
            if (extended && point.mm.isNotBlank()) Text(
                point.mm,
                style = style(ink.precip, 11.sp, FontWeight.Normal),
                maxLines = 1,
            )
        }
    }
}

@Composable
internal fun WarningRow(ui: WidgetUi, ink: Ink) {
    // The unconfirmed note takes priority over any warning. In that case build passes no warning,
    // so the tone below is null and the warning colour applies.
    val line = if (ui.unconfirmed) ui.warningText() else ui.warning?.text ?: ""
    if (line.isBlank()) return
    // The tone picks the colour: "crit" and "hint" have their own, anything
    // else uses the warning colour.
    Text(
        line,
        style = style(
            when (ui.warning?.tone) {
                "crit" -> ink.crit
                "hint" -> ink.hint
                else -> ink.warn
            },
            12.sp,
            FontWeight.Medium,
        ),
        maxLines = 2,
    )
}

/**
 * Passing null for the alignment leaves Glance's default alignment in place.
 */
private fun style(color: Color, size: TextUnit, weight: FontWeight, align: TextAlign? = null) = TextStyle(
    color = ColorProvider(color),
    fontSize = size,
    fontWeight = weight,
    textAlign = align,
)

/**
 * This palette is used when the system is not in night mode. Its seven colours go to Ink in the
 * same positional order as in darkInk, so a new Ink field needs a value in both.
 */
internal fun lightInk() = Ink(
    Color(0xFFF7FBFA), Color(0xFF16302C), Color(0xFF4C6560),
    Color(0xFF1D4F7A), Color(0xFF8A4B08), Color(0xFF8A5A10),
    Color(0xFF9D1C2B),
)

/**
 * This palette is used when the configuration reports night mode.
 */
internal fun darkInk() = Ink(
    Color(0xFF10211F), Color(0xFFE7F3EF), Color(0xFFB7C9C3),
    Color(0xFFC5DFF5), Color(0xFFF0C27A), Color(0xFFE6C48A),
    Color(0xFFFFB3BC),
)
