// Engine stand-in: the arena base that the engine drives (init, load, attach, appear, pause, test,
// detach, dispose), with the services an arena reaches: container, landscape, ambience, ticker,
// engine thread, spine manager, sound and parts.
package arena

import audio.SoundManager
import rs.core.event.Signal
import rs.core.task.Task
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.RsSpineManager
import yo.lib.mp.gl.landscape.context.Landscape
import yo.lib.mp.model.landscape.LandscapeInfoDelta

class Renderer(val name: String)

class Ticker {
    private var running = false
    val onTick = Signal(0f)

    fun setRunning(value: Boolean) {
        running = value
    }

    fun isRunning() = running

    fun stop() {
        running = false
    }
}

/** Work posted to the engine thread runs at the start of the next frame. */
class ThreadController {
    private val queue = ArrayDeque<() -> Unit>()

    fun post(work: () -> Unit) {
        queue.addLast(work)
    }

    fun run() {
        while (queue.isNotEmpty()) queue.removeFirst()()
    }
}

class Engine {
    val threadController = ThreadController()
}

class AmbientSounds {
    class Sound(val name: String, val path: String?)

    private val playing = mutableSetOf<String>()

    fun isPlaying(name: String) = name in playing

    fun play(sound: Sound, fadeMs: Int) {
        playing.add(sound.name)
        println("ambient play ${sound.name}")
    }

    fun stop(name: String) {
        if (playing.remove(name)) println("ambient stop $name")
    }

    fun stopAll() = playing.toList().forEach(::stop)

    fun clear() = playing.clear()
}

abstract class Arena {
    /** A part lives as long as the arena that it was added to. */
    open class Part {
        lateinit var arena: Arena
    }

    var disposed = false
        private set
    val isDisposed get() = disposed
    var attached = false
        private set
    var kind = ""
    private var playing = true
    private lateinit var host: Landscape
    private lateinit var root: DisplayObject
    private var spineManager: RsSpineManager? = null
    private val renderer = Renderer("main")
    private val ticker = Ticker()
    private val ambience = AmbientSounds()
    private val engine = Engine()
    private val soundManager = SoundManager()
    private val parts = mutableListOf<Part>()

    fun renderer() = renderer
    fun container() = root
    fun getContainer() = root
    fun landscape() = host
    fun landscapeModel() = host.model()
    fun getSpots() = host.spots
    fun ambience() = ambience
    fun ticker() = ticker
    fun engine() = engine
    fun getSoundManager() = soundManager
    fun spineManager() = checkNotNull(spineManager)
    fun isPlaying() = playing

    fun setSpineManager(manager: RsSpineManager) {
        spineManager = manager
    }

    fun setInteractive(value: Boolean) {}

    fun addPart(part: Part) {
        part.arena = this
        parts.add(part)
    }

    open fun getWorld(): Any? = null
    open fun getNavGraph(): Any? = null

    protected open fun doCreateContainer() = DisplayObject()
    protected open fun doInit() {}
    protected open fun doLoad(): Task? = null
    protected open fun doAfterAttach() {}
    protected open fun doAppear() {}
    protected open fun doDisappear() {}
    protected open fun doPause(paused: Boolean) {}
    protected open fun doLandscapeInfoChange(delta: LandscapeInfoDelta) {}
    protected open fun doTest(s: String?) = false
    protected open fun doDetach() {}
    protected open fun doDispose() {
        disposed = true
    }

    fun init(landscape: Landscape) {
        host = landscape
        root = doCreateContainer()
        doInit()
    }

    fun load() = doLoad()

    fun attach() {
        attached = true
        doAfterAttach()
    }

    fun appear() = doAppear()

    fun disappear() = doDisappear()

    fun pause(paused: Boolean) {
        playing = !paused
        doPause(paused)
    }

    fun landscapeInfoChange(delta: LandscapeInfoDelta) = doLandscapeInfoChange(delta)

    fun test(s: String?) = doTest(s)

    fun detach() {
        doDetach()
        attached = false
    }

    fun dispose() = doDispose()

    /** One frame: posted work runs, then, while the ticker runs, it ticks and the container moves. */
    fun frame(dt: Float) {
        engine.threadController.run()
        if (!ticker.isRunning()) return
        ticker.onTick.dispatch(dt)
        root.update(dt)
    }
}
