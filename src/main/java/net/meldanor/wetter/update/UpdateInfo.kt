package net.meldanor.wetter.update

/** A newer APK is available for download. */
data class UpdateInfo(val code: Int, val name: String, val url: String, val sha256: String)
