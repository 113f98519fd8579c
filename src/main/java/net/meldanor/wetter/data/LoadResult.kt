package net.meldanor.wetter.data

import org.json.JSONObject

/**
 * Das Ergebnis eines Ladevorgangs: Wetterdaten, Warnungen und ob die Warnungen
 * bestätigt sind.
 */
data class LoadResult(val weather: JSONObject?, val warnings: JSONObject?, val warningsConfirmed: Boolean)
