/*
 * A second concrete receiver, likewise inheriting WeatherWidgetHost's behaviour without changes.
 */
package net.meldanor.wetter.widget

class WeatherWidgetStandardReceiver : WeatherWidgetHost()
