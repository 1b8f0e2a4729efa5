/*
 * Runs a wood-chopping routine. startScene queues 8 to 14 chops, each a failed or regular swing
 * with an occasional rest or sweat, then the finish, firewood collection, a turn, a walk away, and
 * the leave and finish scripts. Chop and collect animations start on track 0 of ColoredChopScript,
 * which sets every color slot's transform on each played animation. onCreate builds a hidden
 * "firewood" SpineActor that the collect step attaches; disposeScene detaches it and resets the
 * pseudo Z set during collecting. DummyActor ties the motion to spot 35, which the collect step
 * also uses.
 */
package app.village.grandpa

import actor.ActorController
import actor.ActorScript
import actor.AnimationController
import actor.FinishScript
import behavior.PauseScript
import behavior.TurnScript
import behavior.WalkScript
import color.createColorTransform
import display.Entity
import geom.Point
import motion.TargetMotion
import person.PersonScript
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import script.AnimationScript
import script.EventBus
import script.Script
import skeleton.AnimationData
import spineactor.SpineActor
import kotlin.random.Random

class GrandpaWoodcutterScene : BaseVillageScene("grandpa_woodcutter"), EventBus.Listener<EventBus.Event> {
    /**
     * DummyActor is built lazily, on the first read of motionController.
     */
    override val motionController: ActorController by lazy { DummyActor() }
    /**
     * ChopWoodScript and CollectFirewoodScript set their animations through this controller.
     */
    override val script = ColoredChopScript(this)

    /**
     * Nothing is queued here, since startScene queues the whole routine, ending with the leave and
     * finish scripts.
     */
    override fun addScripts() {}

    override fun disposeScene() {
        eventBus.unsubscribe(this)
        actor.detach("firewood")
        // Overwrites with NaN the pseudo Z that CollectFirewoodScript set from spot 35.
        actor.setPseudoZ(Float.NaN)
    }

    override fun onEvent(event: EventBus.Event) {
    }

    override fun onCreate() {
        super.onCreate()
        this.createFirewoodActor()
    }

    private fun createFirewoodActor() {
        val firewood = SpineActor(this.getSpineContext())
        firewood.setVisible(false)
        firewood.name = "firewood"
        firewood.setSpineDir("grandpa")
        firewood.setAtlasName("grandpa")
        firewood.setSkeletonNames(arrayOf("firewood.skel"))
        firewood.setIdleAnimation("animation")
        firewood.setScale(1.0f)
        // Added only if the stage is still alive when loading completes.
        firewood.onLoaded { _ ->
            if (!this.getStage().isDisposed) {
                this.getStage().getContainer().addChild(firewood)
            }
        }
    }

    override fun startScene() {
        runScript(AnimationScript("woodcutter/choop_wood_start"))
        // nextInt(8, 15) excludes 15, so the loop runs 8 to 14 times.
        for (i in 0..<Random.nextInt(8, 15)) {
            // Values 0 and 1 each pick a fail variant one time in five; 2, 3 and 4 pick the
            // regular chop three times in five.
            when (Random.nextInt(0, 5)) {
                0 -> {
                    runScript(
                        ChopWoodScript(
                            "woodcutter/choop_wood_fail",
                            "chop_fail.ogg"
                        )
                    )
                }

                1 -> {
                    runScript(
                        ChopWoodScript(
                            "woodcutter/choop_wood_fail_2",
                            "chop_fail.ogg"
                        )
                    )
                }

                else -> {
                    runScript(ChopWoodScript("woodcutter/choop_wood", "chop.ogg"))
                    // At condition level 1 a rest always follows a regular chop, at level 2 about
                    // one time in three, at any other level never.
                    if (this.getCondition().getLevel() == 1 || (this.getCondition().getLevel() == 2 && this.getRandom()
                            .nextFloat() < 0.33f)
                    ) {
                        runScript(AnimationScript("woodcutter/choop_wood_idle"))
                    }
                }
            }

            // The chance falls as the condition fraction rises: fraction 0 gives 0.5, fraction
            // 0.75 gives sqrt(0.25) * 0.5 = 0.25, fraction 1 gives 0.
            val sweatChance = kotlin.math.sqrt((1.0f - this.getCondition().getFraction()).toDouble())
                .toFloat() * 0.5f
            if (getRandom().nextFloat() < sweatChance) {
                runScript(AnimationScript("woodcutter/choop_sweat"))
            }
        }
        runScript(AnimationScript("woodcutter/choop_wood_finish"))
        runScript(CollectFirewoodScript())
        runScript(PersonScript.DirectionScript(2))
        runScript(TurnScript(2))
        runScript(WalkScript(2))
        runScript(PauseScript())
        runScript(createLeaveScript())
        runScript(FinishScript())
    }

    override fun getWalkAnimation(walkAnim: String, isFaceless: Boolean): String? {
        if (walkAnim == "woodcutter/choop_wood_finish" || walkAnim == "woodcutter/choop_wood_collect") {
            return "rotation/0"
        }
        return super.getWalkAnimation(walkAnim, isFaceless)
    }

    inner class ColoredChopScript(script: ActorScript) : AnimationController(script) {
        /**
         * After the base call, every color slot gets the same transform built from k, and the base
         * entry is returned as is.
         */
        override fun playAnimation(trackNumber: Int, animation: AnimationData): SpineTrackEntry? {
            val entry = super.playAnimation(trackNumber, animation)
            // The color slots are flipped unless the "0" animation is played
            val k = if (animation.getAnimation() == this@GrandpaWoodcutterScene.getSpineData().findAnimation("0")) 1 else -1
            for (slotName in BaseVillageScene.getColorSlotNames()) {
                this@GrandpaWoodcutterScene.spine.setSlotColorTransform(slotName, createColorTransform(k.toFloat()))
            }
            return entry
        }
    }

    inner class ChopWoodScript(private val animName: String, private val soundName: String) :
        AnimationScript(animName) {
        private fun onChopEvent(
            state: SpineAnimationState,
            type: Int,
            entry: SpineTrackEntry,
            event: String
        ) {
            // Only events of type 5 named "snd" play the sound; all others are ignored.
            if (type == 5 && event == "snd") {
                this@GrandpaWoodcutterScene.soundPlayer.playFile(soundName)
            }
        }

        override fun onStart() {
            // Plays animName once on track 0; when no entry comes back, no listener is set and the
            // chop stays silent.
            val trackEntry = this@GrandpaWoodcutterScene.script.setAnimation(0, animName, false)
            if (trackEntry != null) {
                trackEntry.setListener(::onChopEvent)
            }
        }
    }

    inner class CollectFirewoodScript : Script() {
        override val name: String = "collect"

        override fun onStart() {
            this@GrandpaWoodcutterScene.script.setAnimation(0, "woodcutter/choop_wood_collect", false)
            val pos = this@GrandpaWoodcutterScene.getLocation().getSpot(35).getPosition()
            // Puts the actor one unit past spot 35's y, e.g. 401 for y 400; disposeScene resets
            // this.
            this@GrandpaWoodcutterScene.actor.setPseudoZ(pos.y + 1.0f)
        }

        override fun onUpdate(et: Float) {
            this.doStep(0, et) { this.addCollectEffect() }
        }

        private fun addCollectEffect() {
            // Attaches the "firewood" actor made in onCreate, under the name that disposeScene
            // detaches.
            this@GrandpaWoodcutterScene.actor.attach(1, 3, "firewood", null, 0f, 1f, Point(0f), Point(-10f, -91f), 0.5f)
        }
    }

    private inner class DummyActor : TargetMotion() {
        init {
            // Spot 35 is the one CollectFirewoodScript reads for the pseudo Z.
            setSpotId(35)
            setOffset(-1.0f)
            setMode(1)
            setEnabled(true)
        }

        override fun getTarget(): Entity {
            return this@GrandpaWoodcutterScene
        }
    }
}
