/*
 * Runs a shaman routine with an attached "buben" prop. onCreate builds a hidden "buben" SpineActor
 * and adds it to the stage container once it loads. startScene creates and preloads the shaman
 * sound, attaches the buben at slot 1, brings the actor to spot 50 and queues the start, idle and
 * dance animations; dance events named "snd" play that sound. addScripts queues the finish
 * animation, moves the buben to slot 2 when ready, then turns, pauses and leaves. disposeScene
 * disposes the sound, so startScene must have run first.
 */
package app.village.grandpa

import actor.FinishScript
import audio.Sound
import behavior.PauseScript
import behavior.TurnScript
import behavior.WalkScript
import debug.DebugFlags
import display.Entity
import geom.Point
import rs.lib.mp.spine.FPS
import rs.lib.mp.spine.SpineTrackEntry
import script.AnimationScript
import script.EventBus
import spineactor.SpineActor

class GrandpaShamanScene : BaseVillageScene("grandpa_shaman"), EventBus.Listener<EventBus.Event> {
    private lateinit var sound: Sound
    /**
     * Animations for which getWalkAnimation bypasses the base walk animation.
     */
    private val animations = arrayOf(
        "schaman/start",
        "schaman/finish",
        "schaman/idle",
        "schaman/dance",
        "joy/joy_jump"
    )

    override fun addScripts() {
        runScript(AnimationScript("schaman/finish"))
        whenReady { this.onReady(it) }
        runScript(TurnScript(2))
        runScript(PauseScript())
        runScript(createLeaveScript())
        runScript(FinishScript())
    }

    private fun onReady(e: Entity) {
        this.showBubenEffect(2)
    }

    override fun onCreate() {
        super.onCreate()

        // The actor starts hidden and is added only from the load callback, and only if the stage
        // has not been disposed by then.
        val buben = SpineActor(getSpineContext())
        buben.setVisible(false)
        buben.name = "buben"
        buben.setSpineDir("grandpa")
        buben.setAtlasName("grandpa")
        buben.setSkeletonNames(arrayOf("buben.skel"))
        buben.setIdleAnimation("animation")
        buben.setScale(1.0f)
        buben.onLoaded { _ ->
            if (!this.getStage().isDisposed) {
                this.getStage().getContainer().addChild(buben)
            }
        }
    }

    override fun onEvent(event: EventBus.Event) {
    }

    private fun showBubenEffect(slot: Int) {
        // Detaching everything first leaves the buben as the sole attachment, whether this is
        // called with slot 1 at start or slot 2 when ready.
        this.actor.detachAll()
        this.actor.attach(
            slot,
            1,
            "buben",
            null,
            0.0f,
            1.0f,
            bubenOffset
        )
    }

    override fun disposeScene() {
        eventBus.unsubscribe(this)
        this.actor.detach("buben")
        sound.dispose()
    }

    override fun startScene() {
        sound = getStage().getSoundManager().createSound("village/shaman.ogg")
        sound.preload()

        setDirection(2)
        showBubenEffect(1)
        val pos = Point(getLocation().getSpot(50).getPosition())

        // With flag 1 the actor appears at spot 50 directly; otherwise it enters and walks there.
        if (hasFlag(1)) {
            placeAt(pos)
        } else {
            enter()
            runScript(WalkScript(pos))
        }

        if (!DebugFlags.isEnabled) {
            runScript(AnimationScript("schaman/start"))
            runScript(AnimationScript("schaman/idle"))
        }

        val dance = AnimationScript("schaman/dance")
        // With debug flags on, start and idle are skipped and the dance plays from its beginning.
        if (!DebugFlags.isEnabled) {
            dance.setOnStart { track: SpineTrackEntry ->
                setDanceTrackTime(
                    track
                )
            }
        }
        dance.setOnEvent { event: String -> playSoundEvent(event) }
        runScript(dance)

        if (getRandom().nextBoolean()) {
            runScript(AnimationScript("schaman/idle"))
        }
    }

    private fun playSoundEvent(e: String) {
        if ("snd" == e) {
            soundPlayer.play(sound)
        }
    }

    private fun setDanceTrackTime(track: SpineTrackEntry) {
        // Starts the dance 60 frames in; if FPS were 30, that is 2 seconds.
        track.setTrackTime(60.0f / FPS)
    }

    override fun getWalkAnimation(walkAnim: String, isFaceless: Boolean): String? {
        // Listed animations give "rotation/0" when faceless and null otherwise.
        if (animations.contains(walkAnim)) {
            if (isFaceless) {
                return "rotation/0"
            }
            return null
        }
        return super.getWalkAnimation(walkAnim, isFaceless)
    }

    override fun canWalk(): Boolean {
        // Blocking weather or the "winter" play type both forbid walking.
        if (getEnvironment().state.weather.isBlocking()) {
            return false
        }

        if (getPlayType() == "winter") {
            return false
        } else {
            return true
        }
    }

    companion object {
        private val bubenOffset = Point(0.0f, -25.0f)
    }
}
