/*
 * The tests drive the village through host commands and check the printed lines and animation
 * names per actor.
 */
import base.Clock
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import world.VillageTrack
import kotlin.math.abs

class AnimalTest {
    @Test
    fun horseRunsAheadOnAMeadowLineThenGoesBackToItsRoutine() {
        val h = host()
        val horse = h.arena.horse
        horse.direction = 2
        horse.worldX = 100f
        // Direction 2 means running toward smaller x, as WalkToScript picks 2 for targets left of
        // the actor.
        val out = h.lines("horse", "tick 2")
        assertEquals(listOf("run loop", "idle loop"), out.anims("horse"))
        assertTrue(abs(horse.worldX - 100f) in 200f..400f && horse.worldX < 100f)
        assertTrue(horse.worldZ in listOf(VillageTrack.Line.MEADOW.z, VillageTrack.Line.MEADOW_FAR.z))
        // Six seconds is past IDLE_SECONDS of 5, so the routine starts another activity.
        assertTrue(h.lines("tick 6").anims("horse").isNotEmpty(), "the routine goes on")
    }

    @Test
    fun spawnedCreatureJoinsPlaysAndLeaves() {
        val h = host()
        val out = h.lines("bug", "tick 7")
        // A transient creature is added, plays its animations, is removed and has its Spine object
        // disposed.
        assertEquals(listOf("+ bug", "anim bug 0 crawl", "anim bug 0 fly_away", "- bug", "dispose spine bug"), out.filter { "bug" in it })
    }

    @Test
    fun butterflyIsAMothAtNight() {
        val h = host()
        // 1,800,000,000,000 ms is 08:00 UTC, so eight hours earlier is midnight, which is night
        // and brings a moth; 08:00 brings a butterfly.
        Clock.time = 1_800_000_000_000L - 8 * 3_600_000L
        assertTrue("+ moth" in h.lines("butterfly"))
        Clock.time = 1_800_000_000_000L
        assertTrue("+ butterfly" in h.lines("butterfly"))
    }

    @Test
    fun ufoFliesOverGrandpaWatchingTheSkyAndBringsTheCowIn() {
        val h = host()
        val out = h.lines("ufo_grandpa", "tick 10")
        assertEquals(listOf("watch_sky loop", "idle loop"), out.anims("grandpa").take(2))
        assertEquals(listOf("flight/arrive", "flight/hover", "flight/leave"), out.anims("ufo").take(3))
        // Grandpa goes back to idle only after the UFO has started leaving.
        assertTrue(out.indexOf("anim grandpa 0 idle loop") > out.indexOf("anim ufo 0 flight/leave"))
        val cow = h.arena.cow
        assertEquals("enter", h.lines("ufo_cow").anims("cow").single())
        // The cow must land at least its own width inside both ends of walkRange.
        assertTrue(cow.worldX in cow.walkRange().start + cow.width..cow.walkRange().end - cow.width)
    }

    @Test
    fun dogWandersAndRunsItsTestThroughEveryActivity() {
        val h = host()
        assertEquals(listOf("idle loop"), h.lines("dog").anims("dog"))
        // 5.1 seconds is just past the five idle seconds.
        assertTrue(h.lines("tick 5.1").anims("dog").isNotEmpty())
        val test = h.lines("test_dog", "tick 40").anims("dog")
        // Walk loops are filtered out, since walking falls between the tested activities.
        assertEquals(listOf("sniff", "bark", "sleep/start", "sleep/loop", "sleep/finish"), test.filter { it != "walk loop" }.take(5))
    }

    @Test
    fun catWalksInFromOffScreenAndTractorDrivesThrough() {
        val h = host()
        h.run("2")
        // The cat starts at the right edge: visibleRange end 600 plus its width.
        assertEquals(h.arena.cat.offscreenX(1), h.arena.cat.worldX)
        val tractor = h.arena.tractor
        tractor.direction = 1
        h.run("tractor")
        // Starting from the edge, it sits at -600 minus its width of 200, that is -800.
        assertTrue(tractor.worldX < tractor.visibleRange().start)
        h.run("tick 21")
        // The target is 800, which at the walking speed of 80 per second is 1600 units, or 20 s,
        // so 21 s carries it past.
        assertTrue(tractor.worldX > tractor.visibleRange().end)
    }
}
