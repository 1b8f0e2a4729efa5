// Host stand-in: plays the part of the engine app that loads the landscape. It creates the village
// landscape over the engine stand-in, runs the arena through init, load and attach, then takes one
// line at a time: a host event, or else a debug command for the arena's test call.
package host

import app.village.VillageArena
import app.village.VillageLandscape
import base.Clock
import base.Env
import debug.DebugFlags
import rs.core.event.DeltaEvent
import rs.lib.mp.spine.FPS
import spineactor.SpineActor
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import yo.lib.mp.model.landscape.LandscapeModel

/**
 * Arguments, read before the arena starts: debug, recording, screenshot, season=ID and KEY=HOURSh
 * (a timestamp setting, that many hours before the landscape moment).
 */
class Host(args: List<String>) {
    val model = LandscapeModel()
    val landscape: VillageLandscape
    val arena: VillageArena

    init {
        for (arg in args) {
            val (key, value) = (arg.split("=", limit = 2) + "").let { it[0] to it[1] }
            when {
                key == "debug" -> {
                    Env.isDebug = true
                    DebugFlags.isEnabled = true
                }
                key == "recording" -> Env.isRecordingMode = true
                key == "screenshot" -> Env.isScreenshotMode = true
                key == "season" -> model.season.value = value
                else -> model.settings.setTimestamp(key, Clock.now() - (value.removeSuffix("h").toFloat() * 3_600_000).toLong())
            }
        }
        landscape = VillageLandscape(model)
        arena = landscape.arena
        arena.load()
        landscape.attach()
    }

    fun tick(seconds: Float) = repeat((seconds * FPS).toInt()) {
        Clock.time += (1000 / FPS).toLong()
        arena.frame(1 / FPS)
    }

    /** Runs one input line; a debug command's result is printed. */
    fun run(line: String) {
        val words = line.trim().split(" ")
        val on = words.getOrNull(1) == "on"
        when (words[0]) {
            "tick" -> tick(words[1].toFloat())
            "wind" -> {
                model.wind().speed = words[1].toFloat()
                model.wind().onChange.dispatch(DeltaEvent(null))
            }
            "rain" -> {
                model.momentModel().weather().current.precipitation.rain = on
                model.momentModel().weather().onChange.dispatch(null)
            }
            "season" -> {
                model.season.value = words[1]
                landscape.context.onChange.dispatch(DeltaEvent(LandscapeContextDelta(all = true)))
            }
            "location" -> landscape.context.onChange.dispatch(DeltaEvent(LandscapeContextDelta(locationChanged = true)))
            "context" -> landscape.context.onChange.dispatch(DeltaEvent(LandscapeContextDelta()))
            "info" -> arena.landscapeInfoChange(LandscapeInfoDelta())
            "paused" -> Env.actorsPaused().dispatch(on)
            "pause" -> pause(on)
            "away" -> {
                arena.disappear()
                pause(true)
                Clock.time += (words[1].toFloat() * 1000).toLong()
                pause(false)
                arena.appear()
            }
            "appear" -> arena.appear()
            "trace" -> arena.setTraceVisible(arena.container().getChildByName(words[1]) as SpineActor, words.getOrNull(2) == "on")
            "force_snowman" -> VillageArena.setSnowmanForced(on)
            "detach" -> arena.detach()
            "attach" -> landscape.attach()
            "dispose" -> arena.dispose()
            else -> println(arena.test(line.trim()))
        }
    }

    private fun pause(paused: Boolean) {
        if (paused) landscape.pauseTime = Clock.now()
        arena.pause(paused)
    }
}

fun main(args: Array<String>) {
    val host = Host(args.toList())
    generateSequence(::readLine).filter { it.isNotBlank() }.forEach {
        try {
            host.run(it)
        } catch (e: Exception) {
            println("error ${e.message}")
        }
    }
}
