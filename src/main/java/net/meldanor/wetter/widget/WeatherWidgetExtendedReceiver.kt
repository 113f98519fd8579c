package net.meldanor.wetter.widget

/** Weiterer Widget-Empfänger; das Verhalten kommt vollständig aus [WeatherWidgetHost]. */
class WeatherWidgetExtendedReceiver : WeatherWidgetHost()
