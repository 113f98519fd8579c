/*
 * Concrete widget receiver that inherits all of WeatherWidgetHost's behaviour unchanged.
 */
package net.meldanor.wetter.widget

class WeatherWidgetReceiver : WeatherWidgetHost()
