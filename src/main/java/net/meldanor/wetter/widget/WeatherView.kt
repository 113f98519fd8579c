/*
 * Turns a chosen place and its stored weather snapshot into the flat, display-ready WidgetUi that
 * the widget draws. build returns one of three shapes. The first is a choose-a-place prompt when
 * no usable place exists. The second is a no-data view that still carries the place's URL and key.
 * The third is the full report read from the snapshot's JSON objects current, location, slots and
 * days, plus its warnings. Times are shifted by the location's timezone offset and then read as
 * UTC, so clock strings show the place's wall time rather than the device's.
 */
package net.meldanor.wetter.widget

import android.content.Context
import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale
import net.meldanor.wetter.R
import net.meldanor.wetter.data.Place
import net.meldanor.wetter.data.Snapshot
import net.meldanor.wetter.refresh.RefreshLog
import org.json.JSONArray
import org.json.JSONObject

/**
 * Baut aus Ort + Snapshot die anzeigefertige [WidgetUi]. Reine Daten-Aufbereitung, kein
 * Glance, kein Compose.
 */
object WeatherView {

    fun build(context: Context, place: Place?, snapshot: Snapshot?): WidgetUi {
        // A missing place and a place that fails usable() both give the same prompt with a blank
        // URL, which makes the face fall back to its Empty layout.
        if (place == null || !place.usable()) {
            return empty(context.getString(R.string.choose_place), context.getString(R.string.choose_place_hint))
        }
        if (snapshot == null) {
            // Leere Ansicht, aber mit Ziel-URL und Schlüssel des Orts
            return WidgetUi(
                context.getString(R.string.no_data), "", "", "", "", "", "", "", "", "", "",
                emptyList(), null, false, place.siteUrl(), place.key(), false,
            )
        }

        val w = snapshot.weather
        val cur = w.optJSONObject("current") ?: JSONObject()
        val loc = w.optJSONObject("location") ?: JSONObject()
        // If the location or its timezone is missing, the offset is 0, so all times are then shown
        // as UTC.
        val tzOffsetSeconds = loc.optInt("timezone")

        // Titel: bevorzugt der in der App gewählte Ortsname, sonst der Name aus den Wetterdaten.
        val pinnedName = place.name.trim()
        val placeName = loc.optString("name").trim()
        // Both names are trimmed, and the name "Standort" counts as a placeholder: pinned
        // "Standort" with data name "Köln" gives "KÖLN". If both the pinned name and the data name
        // are empty, the result is "STANDORT".
        val title = when {
            pinnedName.isNotEmpty() && pinnedName != "Standort" -> pinnedName
            placeName.isNotEmpty() -> placeName
            pinnedName.isNotBlank() -> pinnedName
            else -> "Standort"
        }.uppercase(Locale.GERMAN)

        val icon = Meteocon.nameFor(cur.optInt("weatherId"), cur.optString("condition"))

        val slots = w.optJSONArray("slots") ?: JSONArray()
        // At most five hour points are built, and the first point's rain chance also serves as the
        // current rain chance further down.
        val hourly = hours(slots, tzOffsetSeconds, 5)

        val observedAt = cur.optLong("observedAt")
        // Nicht aktuell: Abruf mindestens eine Stunde alt oder seit dem letzten Erfolg fehlgeschlagen.
        val stale = System.currentTimeMillis() - snapshot.fetchedAt >= 60 * 60 * 1000L ||
            RefreshLog.failedSinceSuccess(context)

        // The constructor is positional: the computed title goes into the third slot while the
        // first two stay empty, and the final true marks the data as ready for the full face. A
        // warning line is passed only when warnings are confirmed; otherwise it is null and the
        // unconfirmed flag is true.
        return WidgetUi(
            "",
            "",
            title,
            deg(cur.optDouble("temp")),
            cur.optString("description"),
            icon,
            feels(cur),
            wind(cur),
            hourly.firstOrNull()?.pop ?: "",
            range(w.optJSONArray("days") ?: JSONArray(), tzOffsetSeconds),
            stand(observedAt, tzOffsetSeconds, stale),
            hourly,
            if (snapshot.warningsConfirmed) warning(snapshot.warnings) else null,
            !snapshot.warningsConfirmed,
            place.siteUrl(),
            place.key(),
            true,
        )
    }

    /** Namen aller benötigten Symbole: Hauptsymbol, dann die ersten [count] Stunden. */
    fun iconNames(ui: WidgetUi, count: Int): List<String> =
        buildList {
            // A blank main icon is skipped, but hour icons are added as they are, so duplicates
            // and blanks can appear in the list.
            ui.icon.takeIf(String::isNotBlank)?.let(::add)
            ui.hours.take(count).forEach { add(it.icon) }
        }

    private fun empty(title: String, hint: String): WidgetUi = WidgetUi(
        title, hint, "", "", "", "", "", "", "", "", "",
        emptyList(), null, false, "", "", false,
    )

    // Slots ab einer halben Stunde vor jetzt; gibt es keine, dienen alle bekannten Slots.
    private fun hours(slots: JSONArray, tzOffsetSeconds: Int, limit: Int): List<HourPoint> {
        val nowUnix = System.currentTimeMillis() / 1000
        val known = (0 until slots.length()).mapNotNull(slots::optJSONObject).filter { it.optLong("time") > 0L }
        // Slots up to half an hour old still count as upcoming: at 12:10 a slot at 11:45 stays in
        // and one at 11:30 drops out. Slots without a positive time are ignored entirely.
        val upcoming = known.filter { it.optLong("time") >= nowUnix - 30 * 60 }
        val source = if (upcoming.isNotEmpty()) upcoming else known
        return source.take(limit).map { slot ->
            val mm = millimetres(slot)
            // The precipitation text appears only when the total is above zero, and it uses the
            // German decimal comma: 1.5 mm of rain plus 0.2 mm of snow shows as "1,7 mm".
            HourPoint(
                clock(slot.optLong("time"), tzOffsetSeconds),
                deg(slot.optDouble("temp")),
                pop(slot),
                if (mm > 0) "%.1f mm".format(Locale.GERMAN, mm) else "",
                Meteocon.nameFor(slot.optInt("weatherId"), slot.optString("condition")),
            )
        }
    }

    // Tageseintrag zum ortslokalen Heute, sonst der erste.
    private fun range(days: JSONArray, offset: Int): String {
        val today = today(offset)
        // The lookup matches the "date" string against today's local date in yyyy-MM-dd form, for
        // example "H 21°  T 12°". An empty days array gives an empty string.
        val day = (0 until days.length()).firstNotNullOfOrNull { i ->
            days.optJSONObject(i)?.takeIf { it.optString("date") == today }
        } ?: days.optJSONObject(0) ?: return ""
        return "H ${deg(day.optDouble("tempMax"))}  T ${deg(day.optDouble("tempMin"))}"
    }

    // Amtlich schlägt Hinweis; innerhalb jeder Gruppe zählt die Schwere.
    private fun warning(warnings: JSONObject?): WarningLine? {
        val official = warnings?.optJSONArray("official") ?: JSONArray()
        var best: JSONObject? = null
        // 99 is a start value that every real rank beats: official entries rank 1 (critical) or 2,
        // and hints rank 3, 4 or 5.
        var rank = 99
        for (i in 0 until official.length()) {
            val entry = official.optJSONObject(i) ?: continue
            val r = if (entry.optString("level") == "kritisch") 1 else 2
            if (r < rank) { best = entry; rank = r }
        }
        // Hints are only looked at when no official entry exists at all, so even a non-critical
        // official entry hides a critical hint.
        if (best == null) {
            val hints = warnings?.optJSONArray("hints") ?: JSONArray()
            for (i in 0 until hints.length()) {
                val entry = hints.optJSONObject(i) ?: continue
                val r = when (entry.optString("level")) { "kritisch" -> 3; "warnung" -> 4; else -> 5 }
                if (r < rank) { best = entry; rank = r }
            }
        }
        val first = best ?: return null
        // The title is preferred, and the text is used when the title is blank.
        val text = first.optString("title").ifBlank { first.optString("text") }
        // The label follows the entry's own "official" flag, not the array the entry came from.
        val kind = if (first.optBoolean("official")) {
            if (first.optString("level") == "kritisch") "Kritische Warnung" else "Warnung"
        } else {
            "Hinweis"
        }
        // A level of "kritisch" always gives "crit". Otherwise the tone is "warn" for official
        // entries or entries with level "warnung", and "hint" for the rest.
        val level = if (first.optString("level") == "kritisch") "crit" else if (first.optBoolean("official") || first.optString("level") == "warnung") "warn" else "hint"
        return WarningLine("$kind: $text", level)
    }

    private fun feels(cur: JSONObject): String =
        if (cur.has("feelsLike") && !cur.isNull("feelsLike")) "Gefühlt ${deg(cur.optDouble("feelsLike"))}" else ""

    private fun wind(cur: JSONObject): String {
        if (!cur.has("windSpeed") || cur.isNull("windSpeed")) return ""
        val mps = cur.optDouble("windSpeed"); if (mps.isNaN()) return ""
        // The value is taken as metres per second and converted to km/h: 5 m/s gives 18 km/h.
        return "Wind ${Math.round(mps * 3.6)} km/h"
    }

    private fun pop(slot: JSONObject): String {
        if (!slot.has("pop") || slot.isNull("pop")) return ""
        val p = slot.optDouble("pop"); if (p.isNaN()) return ""
        // The value is taken as a fraction: 0.35 gives "Regen 35 %".
        return "Regen ${Math.round(p * 100)} %"
    }

    private fun millimetres(slot: JSONObject): Double = number(slot, "rain3h") + number(slot, "snow3h")

    private fun number(obj: JSONObject, key: String): Double =
        if (!obj.has(key) || obj.isNull(key)) 0.0 else obj.optDouble(key).takeUnless { it.isNaN() || it < 0 } ?: 0.0

    /**
     * NaN shows as a dash. Rounding is half-up, so 2.5 gives "3°" and -0.4 gives "0°".
     */
    private fun deg(value: Double): String = if (value.isNaN()) "–" else "${Math.round(value)}°"

    private fun clock(unix: Long, offset: Int): String {
        // Adding the offset and reading the result as UTC gives local time: 10:00 UTC with an
        // offset of 7200 shows as "12:00".
        val t = Instant.ofEpochSecond(unix + offset).atZone(ZoneOffset.UTC)
        return String.format(Locale.GERMAN, "%02d:%02d", t.hour, t.minute)
    }

    private fun today(offset: Int): String {
        val t = Instant.ofEpochSecond(System.currentTimeMillis() / 1000 + offset).atZone(ZoneOffset.UTC)
        // Locale.US keeps the digits ASCII so the string matches the "date" values in the days
        // array.
        return String.format(Locale.US, "%04d-%02d-%02d", t.year, t.monthValue, t.dayOfMonth)
    }

    // Beobachtungszeit plus Versatz des Orts, als UTC gelesen: ergibt die Wanduhrzeit am Ort.
    private fun stand(observedSec: Long, offsetSec: Int, stale: Boolean): String {
        // An observation time of 0 or less means unknown. Otherwise the result reads "Stand
        // dd.MM.yyyy HH:mm", with ", nicht aktuell" appended when the data is stale.
        if (observedSec <= 0) return if (stale) "Stand unbekannt, nicht aktuell" else "Stand unbekannt"
        val t = Instant.ofEpochSecond(observedSec + offsetSec).atZone(ZoneOffset.UTC)
        val s = String.format(Locale.US, "Stand %02d.%02d.%04d %02d:%02d", t.dayOfMonth, t.monthValue, t.year, t.hour, t.minute)
        return if (stale) "$s, nicht aktuell" else s
    }
}
