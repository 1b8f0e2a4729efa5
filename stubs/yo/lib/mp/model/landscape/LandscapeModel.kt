// Engine stand-in: the landscape model that the engine hands a landscape (season, wind, weather,
// moment, settings). The host main changes it and fires its signals.
package yo.lib.mp.model.landscape

import base.Clock
import rs.core.event.DeltaEvent
import rs.core.event.Signal

class LandscapeModel {
    val season = Season("summer")
    val settings = Settings()
    private val wind = Wind()
    private val momentModel = MomentModel()

    val weather get() = momentModel.weather()

    fun wind() = wind

    fun momentModel() = momentModel
}

class Season(var value: String) {
    fun id() = value

    fun getId() = value
}

class Wind {
    var speed = 0f
    val onChange = Signal<DeltaEvent?>(null)
}

class MomentModel {
    val moment = Moment()
    private val weather = Weather()

    fun weather() = weather
}

/** The landscape's moment follows the engine clock. */
class Moment {
    fun time(): Long = Clock.now()
}

class Weather {
    val onChange = Signal<Any?>(null)
    val current = WeatherNow()

    /** Rain keeps people from walking about. */
    fun isBlocking() = current.precipitation.isRain()
}

class WeatherNow {
    val precipitation = Precipitation()
}

class Precipitation {
    var rain = false

    fun isRain() = rain
}

class Settings {
    private val timestamps = mutableMapOf<String, Long>()

    fun getTimestamp(key: String): Long = timestamps[key] ?: 0L

    fun setTimestamp(key: String, value: Long) {
        timestamps[key] = value
    }
}

class LandscapeInfoDelta
