package interactions

import actor.ActorScript
import base.Direction
import canines.Dog
import felines.Cat
import grandfather.Grandpa
import granny.Grandma
import motion.InteractionStep
import script.Script
import spineactor.SpineActor
import world.VillageTrack

/**
 * Two actors meet: the first faces the second, the meeting point lies in front of the first, and
 * each side plays "name/role" there.
 */
open class Interaction(private val name: String, private val first: SpineActor, private val second: SpineActor) {
    protected var meetX = first.worldX
    private var direction = 1
    private val arrived = mutableSetOf<Side>()

    fun name() = name

    fun meetX() = meetX

    fun direction() = direction

    fun dogLine() = VillageTrack.Line.ABOVE_ROAD

    fun prepare() {
        direction = if (second.worldX >= first.worldX) 1 else 2
        first.direction = direction
        meetX = first.worldX + Direction.sign(direction) * 60f
    }

    open inner class Side(private val actor: SpineActor) {
        fun x() = meetX + Direction.sign(direction) * if (actor === first) -30f else 30f

        fun animation() = "$name/${actor.name}"

        /** Finishes once every side that meets has arrived. */
        fun meet() = object : Script() {
            override fun onStart() {
                arrived.add(this@Side)
                actor.playAnimation(0, "idle", true)
            }

            override fun onUpdate(et: Float) {
                if (arrived.size == 2) finish()
            }
        }
    }

    inner class GrandpaSide : Side(first)

    inner class GrandmaSide : Side(if (first is Grandma) first else second)

    inner class DogSide : Side(second)

    inner class CatSide : Side(second)

    companion object {
        /** The interaction that a human of the village has attached with [actor] in it. */
        fun of(actor: SpineActor): Interaction {
            val arena = actor.village
            return listOf(arena.grandpa, arena.grandma).map { it.attachedInteraction }
                .filterIsInstance<Interaction>().first { it.second === actor }
        }
    }
}

class GrandmaCatInteraction(grandma: Grandma, cat: Cat) : Interaction("cat_play_grandma", grandma, cat)

class SausageInteraction(grandpa: Grandpa, dog: Dog) : Interaction("dog_eats_sausage", grandpa, dog)

class SugarInteraction(grandpa: Grandpa, dog: Dog) : Interaction("dog_eats_sugar", grandpa, dog)

class StickInteraction(private val grandpa: Grandpa, private val dog: Dog) : Interaction("play_dog_stick", grandpa, dog) {
    /** The stick flies ahead; a dog that is not in the game yet runs after it and joins. */
    fun throwStick() {
        grandpa.getSpineObject().setAttachment("stick", "")
        if (!dog.isInInteraction(name())) (dog.script as? canines.DogScript)?.approach()
    }
}

class SwingInteraction(grandpa: Grandpa, grandma: Grandma) : Interaction("swings", grandpa, grandma) {
    init {
        meetX = grandpa.village.tree.worldX
    }
}

class PhotoInteraction(grandpa: Grandpa, grandma: Grandma) : Interaction("photo", grandpa, grandma)

class SnowballInteraction(grandpa: Grandpa, grandma: Grandma) : Interaction("snowball", grandpa, grandma)

class PattyCakeInteraction(grandpa: Grandpa, grandma: Grandma) : Interaction("patty_cake", grandpa, grandma)

/** Joins the interaction that a human has attached with this actor in it, then plays its side. */
class Approach : ActorScript() {
    override fun onStart() {
        val interaction = Interaction.of(actor)
        actor.setInteraction(interaction.name())
        add(InteractionStep(interaction.Side(actor)))
        super.onStart()
    }
}
