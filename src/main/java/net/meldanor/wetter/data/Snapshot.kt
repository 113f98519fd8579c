package net.meldanor.wetter.data

import org.json.JSONObject

// Gespeicherter Datenstand mit Zeitpunkt, Wetter, Warnungen und ob die Warnungen bestätigt sind.
data class Snapshot(val fetchedAt: Long, val weather: JSONObject, val warnings: JSONObject?, val warningsConfirmed: Boolean)
