/*
 * Checks scenes shared by two actors: grandpa with grandma, the dog, the horse and the door, and
 * grandma with the cats. The tests read the combined output to check the order in which the two
 * sides start, and query isInInteraction to check that an actor has left a scene once it ends. One
 * test builds SausageInteraction and DogScript directly, to check how a dog that walks up joins an
 * interaction already attached to grandpa. Another stops the scheduler to check that no scene
 * starts after that.
 */
import canines.DogScript
import interactions.SausageInteraction
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class InteractionTest {
    @Test
    fun synchronisedSidesWaitForEachOtherThenPlayTogether() {
        val h = host()
        // Grandma at x 300 is away from grandpa, so she must walk before the photo side can start.
        h.arena.grandma.worldX = 300f
        val out = h.lines("photo", "tick 30")
        val grandpa = out.indexOf("anim grandpa 0 photo/grandpa")
        val grandma = out.indexOf("anim grandma 0 photo/grandma")
        // indexOf gives -1 when a line is missing. Values above 0 mean both lines were printed.
        assertTrue(grandpa > 0 && grandma > 0)
        // No other grandpa or grandma animation falls between the two photo starts, so the side
        // that arrived first waited and both started together.
        assertTrue(out.subList(minOf(grandpa, grandma) + 1, maxOf(grandpa, grandma)).none { it.startsWith("anim grand") })
        // Grandpa's last idle loop follows the photo, so he returns to idle afterwards.
        assertTrue(out.anims("grandpa").indexOf("photo/grandpa") < out.anims("grandpa").lastIndexOf("idle loop"))
        // Once the scene ends, grandpa is no longer in the photo interaction.
        assertFalse(h.arena.grandpa.isInInteraction("photo"))
    }

    @Test
    fun schedulerStartsAScenePeopleWalkToAndStopsOnDetach() {
        val h = host()
        // Both actors are stopped so that any scene in the next 121 seconds comes from the
        // scheduler alone.
        h.arena.grandpa.stop()
        h.arena.grandma.stop()
        h.arena.grandma.worldX = 300f
        val out = h.lines("tick 121", "tick 10")
        // The scene name is the prefix of grandpa's first side animation, as in "photo/grandpa".
        val scene = out.anims("grandpa").first { it.endsWith("/grandpa") }.substringBefore("/")
        assertTrue(scene in listOf("swings", "photo", "patty_cake"))
        // Grandma, placed away at 300, walks before her side starts.
        assertEquals("walk loop", out.anims("grandma").first())
        assertTrue("$scene/grandma" in out.anims("grandma"))
        // The scheduler is stopped first, then both actors, so 130 seconds later no side animation
        // may start.
        h.arena.scheduler.stop()
        h.arena.grandpa.stop()
        h.arena.grandma.stop()
        assertTrue(h.lines("tick 130").none { it.endsWith("/grandpa") })
    }

    @Test
    fun dogPlacedInPlaysItsSideAndIsChecked() {
        val h = host()
        val out = h.lines("sausage", "tick 10")
        assertTrue("dog_eats_sausage/dog" in out.anims("dog"))
        assertTrue("dog_eats_sausage/grandpa" in out.anims("grandpa"))
        // After the scene, the dog is detached from the sausage interaction.
        assertFalse(h.arena.dog.isInInteraction("dog_eats_sausage"))
        val play = h.lines("dog_play", "tick 10")
        // The stick attachment line, with its trailing space and slot value, must come after the
        // dog's first walk loop.
        assertTrue(play.indexOf("attachment grandpa stick ") > play.indexOf("anim dog 0 walk loop"))
    }

    @Test
    fun approachingDogJoinsTheInteraction() {
        val h = host()
        val (grandpa, dog) = h.arena.grandpa to h.arena.dog
        dog.worldX = 300f
        val interaction = SausageInteraction(grandpa, dog)
        // The interaction is prepared and attached to grandpa alone, so the dog must join it
        // through its script.
        interaction.prepare()
        grandpa.attachInteraction(interaction)
        val script = DogScript(dog)
        // The dog stands at x 300, so approach makes it walk to the interaction.
        script.approach()
        var checked = false
        // The callback records whether the dog was still in the interaction when its script
        // finished.
        script.onFinish { checked = dog.isInInteraction(interaction.name()) }
        val out = printed { dog.runScript(script) }
        // The dog is already in the interaction right after runScript, before any tick.
        assertTrue(dog.isInInteraction("dog_eats_sausage"))
        // The dog's output over runScript and ten further seconds is exactly: walk, its side, then
        // idle.
        assertEquals(listOf("walk loop", "dog_eats_sausage/dog", "idle loop"), (out + h.lines("tick 10")).anims("dog"))
        // The dog ends exactly 30 units to the right of the meeting x.
        assertEquals(interaction.meetX() + 30f, dog.worldX)
        assertTrue(checked)
    }

    @Test
    fun catsPlayWithGrandmaOnTheBenchAndFight() {
        val h = host()
        val play = h.lines("grandma_cat_play")
        // The cat joins grandma's play right after the command, before any tick.
        assertTrue(h.arena.cat.isInInteraction("cat_play_grandma"))
        assertEquals(listOf("cat_play_grandma/cat"), play.anims("cat"))
        assertTrue("cat_play_grandma/grandma" in play.anims("grandma"))
        val clew = h.lines("clew", "tick 20")
        // The cat walks to the bench, then lies, sleeps and gets up.
        assertEquals(listOf("walk loop", "bench/lie_down", "bench/sleep", "bench/get_up"), clew.anims("cat").take(4))
        assertEquals("grandma_bench/sit_down", clew.anims("grandma").first())
        val fight = h.lines("cat_fight")
        // Each cat starts exactly one animation, fight.
        assertEquals(listOf("fight"), fight.anims("cat"))
        assertEquals(listOf("fight"), fight.anims("cat2"))
    }

    @Test
    fun horsePullsTheCartWithGrandpaWhoThenGoesHome() {
        val h = host()
        val start = h.lines("cart")
        // The horse's cart slot shows grandpa riding, and the horse pulls.
        assertTrue("attachment horse cart cart_grandpa" in start && "anim horse 0 cart/pull loop" in start)
        // Grandpa himself is hidden while he rides in the cart.
        assertFalse(h.arena.grandpa.visible)
        val out = h.lines("tick 30")
        // The cart slot line ending in a space sets an empty value, so the cart is emptied and
        // grandpa shows again.
        assertTrue("attachment horse cart " in out)
        assertTrue(h.arena.grandpa.visible)
        // The door opens only after the cart is emptied.
        assertTrue(out.indexOf("anim door 0 open") > out.indexOf("attachment horse cart "))
        assertTrue(h.arena.doorController.isOpen())
    }
}
