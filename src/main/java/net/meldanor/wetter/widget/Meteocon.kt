package net.meldanor.wetter.widget

/**
 * Weather condition id → Meteocons icon mapping. Returns slug names of the
 * assets in assets/meteocons/ (a `night` flag selects the day/night variant of
 * split icons).
 *
 * Unknown codes fall back to the `not-available` icon rather than nulling.
 */
object Meteocon {
    /** Condition id + day/night → Meteocons asset slug. */
    fun name(weatherId: Int, night: Boolean): String = when (weatherId) {
        // Thunderstorm
        212 -> phase(night, "thunderstorms-extreme-day", "thunderstorms-extreme-night")
        // The when takes the first match, so these specific codes must stay above the 200..232
        // range or they would get the generic thunderstorm icon.
        202, 232 -> phase(night, "thunderstorms-extreme-day-rain", "thunderstorms-extreme-night-rain")
        230, 231 -> phase(night, "thunderstorms-day-drizzle", "thunderstorms-night-drizzle")
        200, 201 -> phase(night, "thunderstorms-day-rain", "thunderstorms-night-rain")
        in 200..232 -> phase(night, "thunderstorms-day", "thunderstorms-night")

        // Drizzle
        302, 312, 314 -> "extreme-drizzle"
        // These codes must also stay above the 300..321 range that follows.
        313, 321 -> phase(night, "overcast-day-drizzle", "overcast-night-drizzle")
        in 300..321 -> "drizzle"

        // Rain
        511, 611, 615, 616 -> "sleet"
        // Rain codes not listed here, such as 510, fall through to not-available.
        500 -> phase(night, "partly-cloudy-day-rain", "partly-cloudy-night-rain")
        // This branch has no night variant, so the night flag is ignored.
        501 -> "rain"
        in 502..504 -> phase(night, "extreme-day-rain", "extreme-night-rain")
        // 520 shares the drizzle icon used for 313 and 321.
        520 -> phase(night, "overcast-day-drizzle", "overcast-night-drizzle")
        521, 531 -> phase(night, "overcast-day-rain", "overcast-night-rain")
        522 -> phase(night, "extreme-day-rain", "extreme-night-rain")

        // Snow
        600 -> phase(night, "partly-cloudy-day-snow", "partly-cloudy-night-snow")
        // This branch has no night variant, so night has no effect.
        601 -> "snow"
        602 -> phase(night, "extreme-day-snow", "extreme-night-snow")
        // 611, 615 and 616 were already caught by the sleet branch above, so only 612 and 613
        // reach here.
        612, 613 -> phase(night, "overcast-day-sleet", "overcast-night-sleet")
        in 620..621 -> phase(night, "overcast-day-snow", "overcast-night-snow")
        622 -> phase(night, "extreme-day-snow", "extreme-night-snow")

        // Atmosphere
        701, 741 -> phase(night, "fog-day", "fog-night")
        // Smoke, wind and tornado have a single icon each, whatever the time of day.
        711, 762 -> "smoke"
        721 -> phase(night, "haze-day", "haze-night")
        731, 751, 761 -> phase(night, "dust-day", "dust-night")
        771 -> "wind"
        781 -> "tornado"

        // Clear / cloud
        800 -> phase(night, "clear-day", "clear-night")
        // 801 and 802 map to the same icon, as do 803 and 804.
        801, 802 -> phase(night, "partly-cloudy-day", "partly-cloudy-night")
        803, 804 -> phase(night, "overcast-day", "overcast-night")

        else -> "not-available"
    }

    /**
     * A positive [weatherId] defers to [name] (night variant when [condition]
     * contains "night"); otherwise the legacy [condition] string is mapped to an
     * icon name.
     */
    fun nameFor(weatherId: Int, condition: String): String =
        if (weatherId > 0) name(weatherId, condition.contains("night"))
        else when (condition) {
            "rain", "rain-day" -> "rain"
            "rain-night" -> "overcast-night-rain"
            "snow", "snow-day" -> "snow"
            "snow-night" -> "overcast-night-snow"
            "thunder", "thunder-day" -> "thunderstorms-day"
            "thunder-night" -> "thunderstorms-night"
            "fog", "fog-day" -> "fog-day"
            "fog-night" -> "fog-night"
            "clear-day" -> "clear-day"
            "clear-night" -> "clear-night"
            "partly-day" -> "partly-cloudy-day"
            "partly-night" -> "partly-cloudy-night"
            "clouds" -> "overcast-day"
            "clouds-night" -> "overcast-night"
            else -> "not-available"
        }

    /**
     * The first name is used for day and the second for night.
     */
    private fun phase(night: Boolean, dayName: String, nightName: String): String =
        if (night) nightName else dayName
}
