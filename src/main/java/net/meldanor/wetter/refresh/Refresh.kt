package net.meldanor.wetter.refresh

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.appwidget.updateAll
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import net.meldanor.wetter.data.Place
import net.meldanor.wetter.data.WeatherApi
import net.meldanor.wetter.data.WeatherStore
import net.meldanor.wetter.data.WidgetStore
import net.meldanor.wetter.widget.WeatherWidget
import net.meldanor.wetter.widget.WeatherWidgetExtendedReceiver
import net.meldanor.wetter.widget.WeatherWidgetReceiver
import net.meldanor.wetter.widget.WeatherWidgetStandardReceiver
import org.json.JSONObject

/**
 * Der gesammelte Wetterabruf. Ein einziger Weg – egal ob der stündliche Worker, der
 * manuelle Knopf oder ein Öffnen der App ihn startet. So bleibt die Logik der
 * Altersgrenzen überall gleich.
 */
object Refresh {

    // Manuell darf nicht im Sekundentakt feuern.
    private const val MANUAL_COOLDOWN_MS = 30_000L

    // Im Hintergrund wird nach 45 Minuten neu geholt – der stündliche Lauf darf bis zu
    // 15 Minuten früher kommen –, beim bloßen Öffnen der App erst nach zehn Minuten.
    const val STALE_BG_MS = 45L * 60L * 1000L
    const val STALE_FG_MS = 10L * 60L * 1000L

    private const val WORK = "jw-widget-hourly"
    private const val TAG = "MeldanorWeather"
    private val DRAWN = longPreferencesKey("drawn")

    // Immer nur ein Abruf zur selben Zeit.
    private val gate = Any()

    /**
     * Plant den stündlichen Abruf – aber wirklich einen, selbst wenn alle Wetter-Widgets
     * auf einmal „onEnabled" feuern. KEEP nimmt die bestehende Planung und verwirft
     * Dopplungen.
     */
    fun schedule(context: Context) {
        // If no widget exists, nothing is scheduled and any earlier periodic work is cancelled.
        if (!hasWidgets(context)) {
            cancelIfIdle(context)
            return
        }
        // This uses a 60-minute period with a 15-minute flex window, so the run may fall anywhere
        // in the last quarter of each hour.
        val request = PeriodicWorkRequestBuilder<RefreshWorker>(60, TimeUnit.MINUTES, 15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
            .build()
        // The application context is used so that no Activity or receiver context is kept by
        // WorkManager.
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, request)
        // Protokollieren, dass die Planung lief.
        RefreshLog.noteSchedule(context, widgetCount(context))
    }

    /** Kein Widget mehr an irgendeinem Raster → Worker abmelden, sonst läuft er sinnlos. */
    fun cancelIfIdle(context: Context) {
        if (hasWidgets(context)) return
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork(WORK)
    }

    fun hasWidgets(context: Context): Boolean = widgetCount(context) > 0

    /** Wie viele Widgets auf dem Startbildschirm liegen, über alle Raster gezählt. */
    fun widgetCount(context: Context): Int {
        val manager = AppWidgetManager.getInstance(context)
        // A new widget receiver must be added here, or its widgets will not count towards
        // scheduling or cancelling.
        return listOf(
            WeatherWidgetReceiver::class.java,
            WeatherWidgetStandardReceiver::class.java,
            WeatherWidgetExtendedReceiver::class.java,
        ).sumOf { manager.getAppWidgetIds(ComponentName(context, it)).size }
    }

    /**
     * Beim Öffnen der App. Liegen Widgets, wird die Planung aufgefrischt; veraltete Orte
     * werden im Hintergrund nachgeladen.
     */
    fun requestIfStale(context: Context) {
        val app = context.applicationContext
        // schedule uses KEEP, so calling it on every open leaves a running schedule as it is.
        if (hasWidgets(app)) schedule(app)
        Thread { fetch(app, Mode.FOREGROUND) }.start()
    }

    /** Der „jetzt aktualisieren"-Knopf. Tippt man ihn zu oft, meldet die Zelle „Warte". */
    fun requestManual(context: Context, placeKey: String) {
        val app = context.applicationContext
        // The cooldown is measured from the last manual request that went through; blocked taps do
        // not extend it.
        if (System.currentTimeMillis() - RefreshLog.lastManualAt(app) < MANUAL_COOLDOWN_MS) {
            RefreshLog.noteError(app, "warte")
            // Die Zelle trotzdem neu zeichnen, damit der Hinweis sichtbar wird.
            Thread {
                try {
                    runBlocking { WeatherWidget().updateAll(app) }
                    RefreshLog.noteRender(app)
                } catch (_: Exception) {}
            }.start()
            return
        }
        RefreshLog.noteManual(app)
        Thread { fetch(app, Mode.MANUAL, placeKey) }.start()
    }

    /**
     * Der gesammelte Abruf: Orte holen, jeden Ort einzeln prüfen, alle Widgets neu malen.
     * Gibt true zurück, wenn etwas scheiterte (kein Netz oder ein fehlgeschlagener
     * Abruf), sonst false.
     */
    fun fetch(context: Context, mode: Mode, placeKey: String = ""): Boolean {
        var allOk = true
        // All three paths, worker, button and app start, run on their own threads and meet here,
        // so only one round runs at a time; the others wait instead of being skipped.
        synchronized(gate) {
            var queries = 0
            try {
                if (!WeatherApi.hasNetwork(context)) {
                    RefreshLog.noteAttempt(context)
                    RefreshLog.noteError(context, "netz")
                    allOk = false
                } else {
                    val outcome = loadPlaces(context, mode, placeKey)
                    queries = outcome.queries
                    allOk = outcome.ok
                }
            } catch (e: Exception) {
                Log.w(TAG, "Wetterabruf fehlgeschlagen", e)
                RefreshLog.noteAttempt(context)
                RefreshLog.noteError(context, "abruf")
                allOk = false
            }
            // This is logged even after an exception, with the queries counted so far (0 if
            // loadPlaces threw).
            RefreshLog.noteQueries(context, queries, widgetCount(context))
            try {
                // The redraw runs whether or not the fetch failed, so error notes and old data
                // stay visible.
                runBlocking {
                    // A running Glance session composes again only for a changed widget state, so
                    // each widget's state is renewed first; the face then reads the new data.
                    for (id in GlanceAppWidgetManager(context).getGlanceIds(WeatherWidget::class.java)) {
                        updateAppWidgetState(context, id) { it[DRAWN] = (it[DRAWN] ?: 0L) + 1 }
                    }
                    WeatherWidget().updateAll(context)
                }
                RefreshLog.noteRender(context)
            } catch (e: Exception) {
                Log.w(TAG, "Widget konnte nicht gezeichnet werden", e)
                RefreshLog.noteError(context, "anzeige")
            }
        }
        // The result is inverted: true means something failed.
        return !allOk
    }

    private fun loadPlaces(context: Context, mode: Mode, placeKey: String): LoadOutcome {
        // Unusable places are dropped before any lookup or counting.
        val all = WidgetStore.all(context).filter { it.usable() }
        // An empty placeKey means every usable place; otherwise only places with that exact key
        // are loaded.
        val targets = all.filter { placeKey.isEmpty() || it.key() == placeKey }

        // Dieselbe Koordinate mehrfach anzupingen bringt nichts – ein Versuch pro Ort genügt.
        val unique = targets.distinctBy { it.key() }

        // No places is treated as success with zero queries, so the caller still redraws and
        // returns false.
        if (unique.isEmpty()) return LoadOutcome(true, 0)

        // Der Versuch wird pro Runde nur einmal gezählt.
        var failed = false
        var attemptNoted = false
        var queries = 0
        unique.forEach { place ->
            val cached = WeatherStore.read(context, place.key())
            // Ein Fehler löscht das gespeicherte Wetter nicht: alte Daten bleiben stehen.
            if (ageAllows(cached?.fetchedAt ?: 0L, mode)) {
                // Gezählt wird erst, wenn ein Ort wirklich abgefragt werden soll.
                if (!attemptNoted) {
                    RefreshLog.noteAttempt(context)
                    // noteAttempt runs once per round, on the first place that is actually due.
                    attemptNoted = true
                }
                // The network is checked again for every place, because a connection can drop
                // partway through a round.
                if (!WeatherApi.hasNetwork(context)) {
                    failed = true
                    RefreshLog.noteError(context, "netz")
                } else {
                    queries++
                    val result = WeatherApi.load(place)
                    if (result.weather != null) {
                        WeatherStore.save(context, place.key(), result.weather, result.warnings, result.warningsConfirmed)
                        RefreshLog.noteSuccess(context, dataLabel(result.weather))
                        resolveName(context, place)
                    } else {
                        RefreshLog.noteError(context, "abruf")
                        failed = true
                    }
                }
            }
        }
        return LoadOutcome(!failed, queries)
    }

    /**
     * Ein als „Standort" angelegter Ort bekommt nach dem ersten erfolgreichen Abruf einen
     * echten Namen.
     */
    private fun resolveName(context: Context, place: Place) {
        // Only places still carrying the placeholder name are renamed, so a name set by the user
        // is never overwritten.
        if (place.name != "Standort") return
        val resolved = WeatherApi.reverse(place.lat, place.lon)
        val named = if (resolved != null) {
            place.copy(
                name = resolved.name,
                country = resolved.country.ifBlank { place.country },
                // Ein leeres Bundesland überschreibt kein schon eingetragenes.
                state = resolved.state.ifBlank { place.state },
            )
        } else {
            // Kein Name zu bekommen → wenigstens wahr statt des irreführenden „Standort"
            place.copy(name = coordinateLabel(place.lat, place.lon))
        }
        // Nur übernehmen, wenn der neue Ort brauchbar ist.
        if (named.usable()) WidgetStore.renameMatching(context, place.key(), named)
    }

    /** „57.83° N, 25.17° O" – zwei Nachkommastellen genügen zum Wiederfinden. */
    private fun coordinateLabel(lat: Double, lon: Double): String {
        // Locale.US forces a decimal point; a German locale would print a comma.
        fun part(value: Double, pos: String, neg: String): String =
            String.format(Locale.US, "%.2f° %s", abs(value), if (value >= 0) pos else neg)
        return "${part(lat, "N", "S")}, ${part(lon, "O", "W")}"
    }

    /** Wann die Messung stand, in der Ortszeit des Orts. */
    private fun dataLabel(weather: JSONObject): String {
        // optLong/optInt yield 0 for a missing key, and a missing object falls back to 0 too;
        // observedAt 0 is then shown as "–" instead of a 1970 date.
        val observedAt = weather.optJSONObject("current")?.optLong("observedAt") ?: 0L
        val offset = weather.optJSONObject("location")?.optInt("timezone") ?: 0
        if (observedAt <= 0L) return "–"
        // UTC + Versatz des Orts ergibt direkt die Ortszeit.
        val time = Instant.ofEpochSecond(observedAt + offset).atZone(ZoneOffset.UTC)
        return String.format(
            Locale.US,
            "%02d.%02d.%04d %02d:%02d",
            time.dayOfMonth, time.monthValue, time.year, time.hour, time.minute,
        )
    }

    private data class LoadOutcome(val ok: Boolean, val queries: Int)

    /**
     * Sollen wir für diesen Ort abfragen? Manuell immer – der Nutzer hat den Knopf ja
     * bewusst getippt. Sonst nur, wenn die gezeigten Daten alt sind.
     */
    fun ageAllows(fetchedAt: Long, mode: Mode, now: Long = System.currentTimeMillis()): Boolean {
        /**
         * A place with no stored data (fetchedAt 0 or missing) is always due, whatever the mode.
         */
        if (mode == Mode.MANUAL || fetchedAt <= 0L) return true
        val threshold = if (mode == Mode.FOREGROUND) STALE_FG_MS else STALE_BG_MS
        /**
         * The boundary counts as stale: exactly ten minutes old in FOREGROUND is queried again.
         */
        return now - fetchedAt >= threshold
    }

    enum class Mode { FOREGROUND, BACKGROUND, MANUAL }
}
