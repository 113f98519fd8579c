package net.meldanor.wetter.data

import java.net.URLEncoder
import java.util.Locale

import org.json.JSONObject

/**
 * Ein gemerkter Standort. model wählt optional ein festes Wettermodell: leer oder
 * best_match bedeutet das automatische Modell.
 */
data class Place(
    val name: String,
    val country: String,
    val state: String,
    val lat: Double,
    val lon: Double,
    val model: String = ""
) {
    // Cache-Schlüssel aus den auf 2 Stellen formatierten Koordinaten; das Modell hängt
    // nur an, wenn es gesetzt und nicht best_match ist.
    fun key(): String {
        // Locale.US forces a dot separator. For example, 52.5167/13.3833 gives "52.52_13.38", so
        // nearby points share one cache entry.
        val base = String.format(Locale.US, "%.2f_%.2f", lat, lon)
        val suffix = model.trim()
        // An empty model and "best_match" give the same key, so both share cached data.
        return if (suffix.isEmpty() || suffix == "best_match") base else "${base}_$suffix"
    }

    // Endliche Koordinaten im gültigen Bereich; 0/0 gilt als kein Ort.
    fun usable(): Boolean = !lat.isInfinite() && !lat.isNaN() && !lon.isInfinite()
        && !lon.isNaN() && lat in -90.0..90.0 && lon in -180.0..180.0 && (lat != 0.0 || lon != 0.0)

    // Link zur Website mit den Ortsangaben als Parameter.
    fun siteUrl(): String =
        "https://wetter.example/?lat=${lat.enc()}&lon=${lon.enc()}" +
        "&name=${name.enc()}&country=${country.enc()}&state=${state.enc()}"

    fun toJson(): JSONObject = JSONObject()
        .put("name", name).put("country", country).put("state", state)
        .put("lat", lat).put("lon", lon).put("model", model)

    /**
     * A missing lat or lon from optDouble becomes NaN, which makes usable() return false.
     */
    companion object {
        // Ein fehlendes model ergibt einen leeren String.
        fun fromJson(o: JSONObject) = Place(
            o.optString("name"), o.optString("country"), o.optString("state"),
            o.optDouble("lat"), o.optDouble("lon"), o.optString("model")
        )

        // Values are encoded via toString, so a double appears in full precision, and a space in a
        // name becomes "+".
        private fun Any.enc() = URLEncoder.encode(toString(), "UTF-8")
    }
}
