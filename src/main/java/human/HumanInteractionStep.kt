package human

import interactions.Interaction
import motion.InteractionStep

/** A human's side of an interaction, under the interaction's name. */
class HumanInteractionStep(side: Interaction.Side) : InteractionStep(side) {
    private var interactionName: String? = null

    fun setInteractionName(name: String) {
        interactionName = name
    }

    fun setSynchronized(value: Boolean) {
        sync = value
    }

    override fun onStart() {
        interactionName?.let(actor::setInteraction)
        super.onStart()
    }
}
