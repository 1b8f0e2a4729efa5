// Engine stand-in: Spine playback. No skeleton data is loaded: an animation lasts DEFAULT_DURATION
// seconds, or longer to reach the last event registered on it, and fires only registered events.
// Each change a player would show is printed as one line.
package rs.lib.mp.spine

import rs.lib.mp.pixi.DisplayObject
import skeleton.SpineData

const val FPS = 30f
const val DEFAULT_DURATION = 3f

class SpineObject(name: String) : DisplayObject() {
    val stateData = SpineStateData()
    val skeleton = SpineSkeleton(this)
    val state = SpineAnimationState(this)
    private var defaultMix = 0f
    private var playing = true
    private val colorTransform = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)
    private val slotColors = mutableMapOf<String, FloatArray>()
    val skeletonData = SpineData()

    init {
        this.name = name
    }

    fun setDefaultMix(mix: Float) {
        defaultMix = mix
    }

    fun setPlaying(value: Boolean) {
        playing = value
    }

    fun setAttachment(slot: String, attachment: String) = println("attachment $name $slot $attachment")

    fun requestColorTransform() = colorTransform

    fun applyColorTransform() {}

    fun setSlotColorTransform(slot: String, transform: FloatArray, additive: Boolean = false) {
        slotColors[slot] = transform
    }

    fun setAttachmentColor(slot: String, color: Int) = println("color $name $slot 0x%06X".format(color))

    override fun update(dt: Float) {
        if (playing) state.update(dt)
        super.update(dt)
    }

    override fun doDispose() = println("dispose spine $name")
}

class SpineSkeleton(private val owner: SpineObject) {
    fun setSkin(skin: String) = println("skin ${owner.name} $skin")

    /**
     * Does nothing here, unlike Spine's Skeleton.setToSetupPose, which resets every bone and slot
     * to its setup pose.
     */
    fun setToSetupPose() {}
}

class SpineStateData {
    private val events = mutableMapOf<String, MutableSet<Pair<Int, String>>>()

    /** An event already on that frame of that animation is kept once. */
    fun addEvent(animation: String, frame: Int, event: String) {
        events.getOrPut(animation) { mutableSetOf() }.add(frame to event)
    }

    fun events(animation: String): Set<Pair<Int, String>> = events[animation] ?: emptySet()

    fun duration(animation: String): Float =
        maxOf(DEFAULT_DURATION, events(animation).maxOfOrNull { (it.first + 1) / FPS } ?: 0f)
}

class SpineAnimationState(private val owner: SpineObject) {
    val tracks = sortedMapOf<Int, SpineTrackEntry>()

    fun getCurrent(track: Int): SpineTrackEntry? = tracks[track]

    fun setAnimation(track: Int, animation: String, loop: Boolean): SpineTrackEntry {
        tracks[track]?.end()
        println("anim ${owner.name} $track $animation${if (loop) " loop" else ""}")
        val entry = SpineTrackEntry(owner, this, track, animation, loop)
        tracks[track] = entry
        return entry
    }

    fun update(dt: Float) {
        tracks.values.toList().forEach { it.advance(dt) }
    }
}

/** Listener types follow Spine's: 2 = end (replaced), 4 = complete, 5 = event. */
class SpineTrackEntry(
    private val owner: SpineObject,
    private val state: SpineAnimationState,
    private val track: Int,
    val animationName: String,
    var loop: Boolean
) {
    private val duration = owner.stateData.duration(animationName)
    private var listener: ((SpineAnimationState, Int, SpineTrackEntry, String) -> Unit)? = null

    @set:JvmName("assignAlpha")
    var alpha = 1f
        set(value) {
            field = value
            println("alpha ${owner.name} $track $value")
        }
    var timeScale = 1f
        set(value) {
            field = value
            println("timescale ${owner.name} $track $value")
        }

    var mixDuration = 0.25f
        set(value) {
            field = value
            println("mix ${owner.name} $track $value")
        }

    @set:JvmName("assignTrackTime")
    var trackTime = 0f
    var isComplete = false
        private set

    fun setAlpha(value: Float) {
        alpha = value
    }

    fun setTrackTime(time: Float) {
        trackTime = time
    }

    fun setListener(listener: (SpineAnimationState, Int, SpineTrackEntry, String) -> Unit) {
        this.listener = listener
    }

    internal fun end() = listener?.invoke(state, 2, this, "end")

    internal fun advance(dt: Float) {
        if (isComplete) return
        val before = trackTime
        trackTime += dt * timeScale
        for ((frame, event) in owner.stateData.events(animationName)) {
            if (frame / FPS > before && frame / FPS <= trackTime) {
                println("event ${owner.name} $animationName $event")
                listener?.invoke(state, 5, this, event)
            }
        }
        if (trackTime < duration) return
        // Here a looping entry's trackTime is wound back by one duration, whereas Spine keeps
        // trackTime growing and wraps only the animation time. A finished non-looping entry also
        // stops advancing here, while in Spine its trackTime keeps growing.
        if (loop) trackTime -= duration else isComplete = true
        listener?.invoke(state, 4, this, "complete")
    }
}

class RsSpineManager(private val renderer: Any) {
    fun dispose() = println("dispose spine manager")
}
