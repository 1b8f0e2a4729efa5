package equine

import actor.ActorScript
import app.village.VillageArena
import arena.ActionScript
import base.Direction
import motion.WalkToScript
import spineactor.SpineActor
import util.RandomUtil

class Horse(arena: VillageArena) : SpineActor(arena) {
    override val activities = listOf(
        { HorseScript().also { it.add(WalkToScript(RandomUtil.inRange(walkRange()))) } },
        { ActionScript(-1, "graze/start", "graze/loop", "graze/finish") },
        { ActionScript(-1, "shake_mane") }
    )
    override val width = 160f

    init {
        name = "horse"
    }

    fun startTrotting() = startRoutine()

    fun runHorseTest() = runTest()
}

class HorseScript : ActorScript()

/**
 * The horse pulls the cart along to the far side (with flag 1 from where it stands, else from the
 * edge behind it); with grandpa, he rides in the cart and gets off at the end.
 */
class CartScript : WalkToScript(0f) {
    private var withGrandpa = false
    override val animation get() = "cart/pull"

    fun setWithGrandpa() {
        withGrandpa = true
    }

    override fun target() = actor.offscreenX(actor.direction)

    override fun onStart() {
        if (!hasFlag(1)) actor.worldX = actor.offscreenX(Direction.opposite(actor.direction))
        if (withGrandpa) actor.village.grandpa.setVisible(false)
        actor.getSpineObject().setAttachment("cart", if (withGrandpa) "cart_grandpa" else "cart")
        onFinish {
            actor.getSpineObject().setAttachment("cart", "")
            if (withGrandpa) actor.village.grandpa.let {
                it.worldX = actor.worldX
                it.appear()
            }
        }
        super.onStart()
    }
}
