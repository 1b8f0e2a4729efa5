/*
 * Runs a winter ice-fishing scene for the grandfather character. onLoad preloads four sounds, sets
 * the "fishing" flag, and either resumes at phase 1 or queues an intro. decideNextAction then
 * queues idle, sleep, fail or success actions at random until more than 180 elapsed seconds start
 * the finish sequence. The success animation picks catchName, which the same animation's per-frame
 * update reads to tint a gold fish. The "fishing_sleep" flag on the event bus is shared by
 * decideNextAction, startSleep/endSleep and onEvent.
 */
package app.village.grandpa

import animation.Animation
import animation.TimedAnimation
import grandfather.Grandpa
import graphics.ColorTransforms
import graphics.Interpolator
import math.ColorTint
import math.Easing
import geom.Point
import rs.lib.mp.spine.FPS
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import spineactor.SpineActor
import script.EventBus
import script.ResetAction
import script.SceneAction
import audio.Sound
import stage.StageFx
import task.FishingTask
import task.WaitTask
import kotlin.random.Random

class GrandpaWinterFishingScene : BaseVillageScene("grandpa_winter_fishing"), EventBus.Listener<EventBus.Event> {
    /**
     * Set by onEvent on a Grandpa interaction request; once true, decideNextAction never ends
     * sleep by chance, so sleep repeats until the 180-second finish.
     */
    private var interacted = false
    private lateinit var soundFloat: Sound
    private lateinit var soundFishBucket: Sound
    private lateinit var soundDrinkingCola: Sound
    private lateinit var soundCan: Sound
    /**
     * Empty until the first success animation picks a fish; updateFrame compares it with
     * "gold_fish" on every frame.
     */
    private var catchName: String = ""

    inner class ActionAnimation(private val animationName: String) : Animation() {
        override val label: String = "action($animationName)"

        override fun updateFrame(dt: Float) {
            // Only a success animation that caught "gold_fish" gets the tint pass, and it runs
            // every frame before doStep.
            if (animationName == "winter_fishing/success" && this@GrandpaWinterFishingScene.catchName == "gold_fish") {
                // The gold fish and its glare are tinted until this track time
                val glareEndTime = 185 / FPS
                val trackEntry = checkNotNull(this@GrandpaWinterFishingScene.spineState.tracks[0])
                // alpha pulses with the scene's elapsed seconds and drives both the fish tint and
                // the ground glow below.
                val alpha = Interpolator.pulse(
                    this@GrandpaWinterFishingScene.getElapsedSeconds(),
                    60f,
                    0.5f
                )
                // Builds the fish tint from a copy lit with the "light" model, while the ground
                // glow below works on the transform requested from the spine.
                val parentColorTransform = ColorTransforms.copy(this@GrandpaWinterFishingScene.spine.requestColorTransform())
                this@GrandpaWinterFishingScene.world.lightModel.applyLight(
                    parentColorTransform,
                    this@GrandpaWinterFishingScene.camera.getDistanceMeters(),
                    "light"
                )
                val goldColorTransform = ColorTransforms.tint(
                    parentColorTransform,
                    ColorTint(1.0f, 1.0f, 1.0f, alpha)
                )
                val trackTime = trackEntry.trackTime
                // The fish and glare slots are only recoloured while the track is before frame
                // 185; later frames leave their last transform in place.
                if (trackTime < glareEndTime) {
                    val glareColorTransform = ColorTransforms.tint(
                        goldColorTransform,
                        ColorTint(1.0f, 1.0f, 1.0f, 0.75f)
                    )
                    this@GrandpaWinterFishingScene.spine.setSlotColorTransform("fish", goldColorTransform, true)
                    this@GrandpaWinterFishingScene.spine.setSlotColorTransform("fx_0003_glare_3", glareColorTransform, true)
                }
                // The glow strength follows Easing.step between frames 64 and 213, so the ground
                // glow alpha is alpha * scale * 0.5.
                val scale = Easing.step(64 / FPS,
                213 / FPS,
                trackTime)
                val colorTransform = this@GrandpaWinterFishingScene.spine.requestColorTransform()
                val color = ColorTint(1.0f, 0.9f, 0.3f, alpha * scale * 0.5f)
                this@GrandpaWinterFishingScene.world.lightModel.applyLight(
                    colorTransform,
                    this@GrandpaWinterFishingScene.camera.getDistanceMeters(),
                    "ground"
                )
                // Adds the golden glow, weighted by its alpha, to the ground-lit color
                colorTransform[0] += color.values[0] * color.values[3]
                colorTransform[1] += color.values[1] * color.values[3]
                colorTransform[2] += color.values[2] * color.values[3]
                // The ground transform is mutated in place above, so it must be applied after the
                // three channel additions.
                this@GrandpaWinterFishingScene.spine.applyColorTransform()
            }
            // The finish animation re-attaches the bucket at the same (0, -40) offset used by the
            // onLoad intro, reversing the detach done by "start".
            doStep(0, dt) {
                if (animationName == "winter_fishing/finish") {
                    this@GrandpaWinterFishingScene.actor.attach(2, 2, "bucket", null, 0f, 1.0f, Point(
                        0f,
                        -40f
                    ))
                }
            }
        }

        override fun onActivate() {
            // Plays the named animation once on track 0; checkNotNull throws if the script returns
            // no track entry.
            val trackEntry = checkNotNull(this@GrandpaWinterFishingScene.script.setAnimation(0, animationName, false))
            when (animationName) {
                "winter_fishing/start" -> this@GrandpaWinterFishingScene.actor.detach("bucket")
                "winter_fishing/success" -> {
                    // random throws NoSuchElementException if the fish pool is empty.
                    val fishes = FishPool.fishes()
                    this@GrandpaWinterFishingScene.catchName = fishes.random(Random.Default)
                    // A fresh twitch sound is made for each success and disposed when this
                    // animation finishes.
                    val twitchSound = this@GrandpaWinterFishingScene.getStage().getSoundManager().createSound("village/fish_twitch_loop.ogg")
                    twitchSound.preload()
                    onFinish(twitchSound::dispose)
                    // Only callbacks with code 5 are handled, switching on the event name to play
                    // the matching sound.
                    trackEntry.setListener { _: SpineAnimationState, i: Int, _: SpineTrackEntry, name: String ->
                        when (i) {
                            5 -> {
                                when (name) {
                                    "snd" -> {
                                        this@GrandpaWinterFishingScene.soundPlayer.play(twitchSound, volume = 2.0f)
                                    }
                                    "water_catch" -> {
                                        this@GrandpaWinterFishingScene.soundPlayer.play(this@GrandpaWinterFishingScene.soundFloat, volume = 2.0f)
                                    }
                                    "bucket" -> {
                                        this@GrandpaWinterFishingScene.soundPlayer.play(this@GrandpaWinterFishingScene.soundFishBucket, volume = 4.0f)
                                    }
                                }
                            }
                        }
                    }
                    this@GrandpaWinterFishingScene.spine.setAttachment("fish", this@GrandpaWinterFishingScene.catchName)
                    // The first fish in the pool gets the alternative glare attachment; the
                    // per-frame tint separately keys on "gold_fish".
                    if (this@GrandpaWinterFishingScene.catchName == FishPool.fishes().first()) {
                        this@GrandpaWinterFishingScene.spine.setAttachment("fx_0003_glare_3", "fx_0003_glare_1")
                    }
                }
            }
        }
    }

    inner class FailAnimation(private val animationName: String) : TimedAnimation(animationName) {
        override val label: String = "fishingFail"

        override fun onActivate() {
            super.onActivate()
            // "fail_cola" always shows the cola; any other fail shows a random garbage item.
            val garbage = if (animationName == "winter_fishing/fail_cola") "cola"
                          else FishPool.garbage().random(Random.Default)
            this@GrandpaWinterFishingScene.spine.setAttachment("garbage", garbage)
            // With no track entry found, no listener is set and this animation plays no sounds.
            findTrackEntry()?.setListener { _: SpineAnimationState, i: Int, _: SpineTrackEntry, eventName: String ->
                if (i == 5) {
                    when (eventName) {
                        "drinking_cola" -> this@GrandpaWinterFishingScene.soundPlayer.play(this@GrandpaWinterFishingScene.getStage().getSoundManager().createSound("village/drinking_cola.ogg"), volume = 2.0f)
                        "throw" -> this@GrandpaWinterFishingScene.soundPlayer.play(this@GrandpaWinterFishingScene.getStage().getSoundManager().createSound("village/eeh.ogg"), volume = 1.0f)
                        "water_catch" -> this@GrandpaWinterFishingScene.soundPlayer.play(this@GrandpaWinterFishingScene.soundFloat, volume = 2.0f)
                    }
                }
                // Code 2 plays the can sound only when the garbage is "banka" or "cola".
                if (i == 2) {
                    if (garbage == "banka" || garbage == "cola") {
                        this@GrandpaWinterFishingScene.soundPlayer.play(this@GrandpaWinterFishingScene.soundCan, volume = 1.0f)
                    }
                }
            }
        }
    }

    inner class SleepAnimation : TimedAnimation("winter_fishing/sleep/default") {
        private val animationName = "winter_fishing/sleep/default"

        override val label: String = animationName

        override fun onActivate() {
            // The snore starts before the base class activates the timed animation.
            this@GrandpaWinterFishingScene.soundPlayer.playFile("snore.ogg")
            super.onActivate()
        }
    }

    /**
     * Rejects every base animation, so only this scene's queued actions play.
     */
    override fun isBaseAnimAllowed(baseAnim: String): Boolean = false

    /**
     * Example probabilities per call: idle 0.5, start sleep 0.5*0.3 = 0.15, fail_cola
     * 0.5*0.7*0.3*0.3 = 0.0315, plain fail 0.5*0.7*0.3*0.7 = 0.0735, success 0.5*0.7*0.7 = 0.245.
     * When sleeping without interaction, nextFloat >= 0.8 (20%) ends sleep and falls through to
     * this draw in the same call, which may start sleep again.
     */
    override fun decideNextAction() {
        // Past 180 seconds the "fishing" flag is cleared and nothing else is queued besides the
        // finish sequence.
        if (getElapsedSeconds() > 180f) {
            this.eventBus.removeFlag("fishing")
            startFinishSequence()
            return
        }
        if (this.eventBus.hasFlag("fishing_sleep")) {
            if (!interacted && Random.Default.nextFloat() >= 0.8f) {
                endSleep()
            } else {
                addAction(SleepAnimation())
                return
            }
        }
        val random = Random.Default
        if (random.nextFloat() < 0.5f) {
            addAction(ActionAnimation("winter_fishing/idle"))
        } else {
            if (random.nextFloat() < 0.3f) {
                startSleep()
                return
            }
            if (random.nextFloat() < 0.3f) {
                if (random.nextFloat() < 0.3f) {
                    addAction(FailAnimation("winter_fishing/fail_cola"))
                    return
                } else {
                    addAction(FailAnimation("winter_fishing/fail"))
                    return
                }
            }
            addAction(ActionAnimation("winter_fishing/success"))
        }
    }

    override fun initBucket() {
        super.initBucket()
        // The bucket actor starts hidden and joins the stage container only once loaded, and only
        // if the stage is not disposed by then.
        val bucketActor = SpineActor(this.getSpineContext())
        bucketActor.setVisible(false)
        bucketActor.name = "bucket"
        bucketActor.setAtlasName("grandpa")
        bucketActor.setSpineDir("grandpa")
        bucketActor.setSkeletonNames(arrayOf("bucket.skel"))
        bucketActor.setIdleAnimation("animation")
        bucketActor.setScale(1.0f)
        bucketActor.onLoaded { _ ->
            if (!this.getStage().isDisposed) {
                this.getStage().getContainer().addChild(bucketActor)
            }
        }
    }

    /**
     * Queued in order: finish animation, a two-unit wait, the fishing task, the scene effect, then
     * a reset.
     */
    private fun startFinishSequence() {
        addAction(ActionAnimation("winter_fishing/finish"))
        addAction(WaitTask(2))
        addAction(FishingTask())
        addAction(this.createFx())
        addAction(ResetAction())
    }

    /**
     * Clears the flag directly; startSleep sets it by posting a SetFlag action instead.
     */
    private fun endSleep() {
        this.eventBus.removeFlag("fishing_sleep")
        playAnimation("winter_fishing/sleep/finish")
    }

    private fun startSleep() {
        this.eventBus.post(SceneAction.SetFlag("fishing_sleep"))
        playAnimation("winter_fishing/sleep/start")
    }

    /**
     * A null sender throws. Only a Grandpa sender is answered, with an "interaction_response"
     * carrying 1. The check throws IllegalStateException if the scene is not in the sleep state.
     */
    override fun onEvent(event: EventBus.Event) {
        if (event.type == "interaction_request") {
            val sender = checkNotNull(event.sender)
            if (sender is Grandpa) {
                this.interacted = true
                check(this.eventBus.hasFlag("fishing_sleep"))
                this.eventBus.post(EventBus.Event("interaction_response", this, 1))
            }
        }
    }

    /**
     * Clears the fish, garbage and glare slots set by the fishing animations before the base reset
     * runs.
     */
    override fun resetAttachments(animation: Animation) {
        this.spine.setAttachment("garbage", "")
        this.spine.setAttachment("fish", "")
        this.spine.setAttachment("fx_0003_glare_3", "")
        super.resetAttachments(animation)
    }

    /**
     * Disposes the four sounds preloaded in onLoad; the lateinit fields throw if onLoad never ran.
     */
    override fun releaseSounds() {
        this.soundFloat.dispose()
        this.soundDrinkingCola.dispose()
        this.soundFishBucket.dispose()
        this.soundCan.dispose()
    }

    override fun unsubscribeEvents() {
        this.eventBus.unsubscribe(this)
    }

    override fun subscribeEvents() {
        this.eventBus.subscribe("interaction_request", this)
    }

    override fun onLoad() {
        this.soundFloat = this.getStage().getSoundManager().createSound("village/float.ogg").also { it.preload() }
        this.soundFishBucket = this.getStage().getSoundManager().createSound("village/fish_bucket.ogg").also { it.preload() }
        this.soundDrinkingCola = this.getStage().getSoundManager().createSound("village/drinking_cola.ogg").also { it.preload() }
        this.soundCan = this.getStage().getSoundManager().createSound("village/can.ogg").also { it.preload() }
        this.eventBus.post(SceneAction.SetFlag("fishing"))
        // With phase 1 already done the intro is skipped and only the camera is moved; otherwise
        // the bucket is attached and the intro animations are queued after a 40-unit wait and a
        // stage effect.
        if (this.isPhaseDone(1)) {
            moveCamera(40)
            this.setPhase(1)
        } else {
            this.actor.attach(2, 2, "bucket", null, 0f, 1.0f, Point(
                0f,
                -40f
            ))
            prepareStage()
            addAction(WaitTask(40))
            addAction(StageFx.Action(1))
            addAction(ActionAnimation("winter_fishing/start"))
            addAction(ActionAnimation("winter_fishing/drill_hole"))
            addAction(ActionAnimation("winter_fishing/start_2"))
        }
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Switching into start, success, fail or fail_cola takes 0 seconds; any other pair uses
        // the base class transition time.
        val transitionSkipConditions = listOf("winter_fishing/start", "winter_fishing/success", "winter_fishing/fail", "winter_fishing/fail_cola")
        return if (transitionSkipConditions.contains(next)) 0.0f else super.getTransitionTime(cur, next)
    }

    /**
     * The scene is offered only in winter and only while villageState is not active.
     */
    override fun isAvailable(): Boolean = !villageState.isActive() && seasonId == "winter"
}
