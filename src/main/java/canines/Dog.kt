/*
 * A dog actor with four activities and two scripts for it. DogScript can be bound to a dog at
 * construction, queues an approach on request, and puts the dog in a set pose when it finishes.
 * DogFetchScript shows an item in the dog's "item" slot while it digs, walks to the middle of its
 * home range and drops the item.
 */
package canines

import actor.ActorScript
import animal.Pose
import arena.ActionScript
import interactions.Approach
import motion.WalkToScript
import spineactor.SpineActor
import util.RandomUtil
import util.Range

class Dog(arena: app.village.VillageArena) : SpineActor(arena) {
    /**
     * Each factory builds a fresh script per call; the first also queues a walk to a random x
     * drawn from the home range.
     */
    override val activities = listOf(
        { DogScript().also { it.add(WalkToScript(RandomUtil.inRange(homeRange()))) } },
        { ActionScript(-1, "sniff") },
        { ActionScript(-1, "bark") },
        { ActionScript(-1, "sleep/start", "sleep/loop", "sleep/finish") }
    )

    init {
        name = "dog"
    }

    override fun homeRange() = Range(-450f, -150f)

    fun startWandering() = startRoutine()

    fun runDogTest() = runTest()
}

/** The dog's script; bound to a dog it may approach the interaction a human has with it. */
class DogScript(dog: Dog? = null) : ActorScript() {
    private var finalPose: Pose? = null

    init {
        dog?.let(::setActor)
        // The pose is read only when the script finishes, so setFinalPose still counts after
        // construction; with no pose set, the dog's pose is left as it is.
        onFinish { finalPose?.let(actor::setPose) }
    }

    fun approach() = add(Approach())

    fun setFinalPose(pose: Pose) {
        finalPose = pose
    }
}

/** Digs up the item, carries it home and drops it. */
class DogFetchScript : ActorScript() {
    private var item = "bone"

    fun setItem(value: String) {
        item = value
    }

    override fun onStart() {
        actor.getSpineObject().setAttachment("item", item)
        add(ActionScript(-1, "fetch/dig"))
        add(WalkToScript(actor.homeRange().center()))
        add(ActionScript(-1, "fetch/drop"))
        // The slot is emptied once the fetch ends, after the drop animation.
        onFinish { actor.getSpineObject().setAttachment("item", "") }
        super.onStart()
    }
}
