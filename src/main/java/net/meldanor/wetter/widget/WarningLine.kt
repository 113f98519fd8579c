package net.meldanor.wetter.widget

// A warning text together with the tone it is displayed in.
data class WarningLine(val text: String, val tone: String)
