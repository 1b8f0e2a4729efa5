/*
 * Checks grandpa's activities by driving a fresh host with text commands and reading its printed
 * output. Words the host does not know as events, such as "ski" or "yoga", go to the arena's test
 * call, and "tick N" runs N seconds of frames. The tests compare the order of animations grandpa
 * and other actors start on track 0. They also check sounds, events, a stored timestamp and the
 * spine object that an activity leaves behind.
 */
import base.Env
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GrandpaTest {
    @Test
    fun soloActivityWalksThereEndsAndGoesBackToTheRoutine() {
        val h = host()
        // The first five animations are the whole activity: the walk to its spot, the three ski
        // stages, then the idle that hands back to the routine.
        val out = h.lines("ski", "tick 40")
        assertEquals(listOf("walk loop", "ski/start", "ski/ride", "ski/finish", "idle loop"), out.anims("grandpa").take(5))
        assertTrue(out.anims("grandpa").size > 5, "the routine goes on")
    }

    @Test
    fun flagOneStartsInPlaceWithTheExerciseNumber() {
        val h = host()
        // Only one animation, with no walk loop before it, means yoga starts where grandpa is
        // placed instead of walking there.
        assertEquals(listOf("exercise/start"), h.lines("yoga").anims("grandpa"))
        // The exact x of spot 5 shows he was moved onto the spot rather than walking to it.
        assertEquals(h.arena.getSpots().getSpot(5).getPosition().x, h.arena.grandpa.worldX)
        // Four more seconds start exactly one further animation.
        assertEquals("exercise/2", h.lines("tick 4").anims("grandpa").single())
        // Artist also reaches paint/0 within 20 seconds on the same host.
        assertTrue("paint/0" in h.lines("artist", "tick 20").anims("grandpa"))
    }

    @Test
    fun mushroomStartsInPlaceOnlyInADebugBuild() {
        val h = host()
        // Without the debug flag, mushroom is walked to like any other activity.
        assertEquals(listOf("walk loop"), h.lines("mushroom").anims("grandpa"))
        Env.isDebug = true
        assertEquals(listOf("mushroom/search"), h.lines("mushroom").anims("grandpa"))
        Env.isDebug = false
    }

    @Test
    fun treeIsKickedAndShakenWithItsEvents() {
        val h = host()
        val out = h.lines("tree", "tick 12")
        assertEquals(listOf("tree/kick", "tree/shake", "tree/shake_mega"), out.anims("grandpa").take(3))
        val tree = out.anims("tree")
        // The tree actor returns to its idle loop between the kick and the shake.
        assertEquals(listOf("kick_tree", "idle loop", "shake_apple_tree", "idle loop"), tree.take(4))
        // The mega shake name carries a suffix, so only its prefix is matched.
        assertTrue(tree[4].startsWith("shake_apple_tree_mega"))
        assertEquals(1, out.count { it == "event tree kick_tree snd" })
        // The mega shake fires six event lines, against one for the kick.
        assertEquals(6, out.count { it.startsWith("event tree shake_apple_tree_mega") })
        assertTrue("sound village/kick_tree.ogg" in out)
        // A new activity still starts on the same host once the tree sequence is over.
        assertEquals("pullups/start", h.lines("pullups").anims("grandpa").first())
    }

    @Test
    fun pigRunsOffAheadOfGrandpa() {
        val out = host().lines("pig_chase", "tick 12")
        // The pig starts exactly two animations: it runs off, then idles.
        assertEquals(listOf("run loop", "idle loop"), out.anims("pig"))
        assertEquals(listOf("run loop", "pig_chase/tired"), out.anims("grandpa").take(2))
    }

    @Test
    fun snowmanStoresItsBuildTimeAndShows() {
        val h = host()
        val out = h.lines("snowman", "tick 7")
        assertTrue("+ snowman" in out)
        // Clock only moves with ticks, so a difference of 0 to 1000 ms means the timestamp was
        // stored in the last second of clock time.
        assertTrue(base.Clock.now() - h.landscape.settings().getTimestamp("snowman_build_timestamp") in 0..1000)
        assertNotNull(h.arena.snowmanSpine)
        // An argument of 1h stores the timestamp an hour before Clock.now(). Building the host
        // alone then shows the snowman, with no command or tick.
        assertTrue("+ snowman" in printed { host.Host(listOf("snowman_build_timestamp=1h")) })
    }

    @Test
    fun fishingOutsideWinterIsTheScript() {
        // Without season=winter, fish runs the plain fishing scene, whose first animation starts
        // within a tenth of a second.
        assertEquals("fishing/start", host().lines("fish", "tick 0.1").anims("grandpa").first())
    }

    @Test
    fun routineRestartsAndTestRunsEveryActivity() {
        val h = host()
        h.run("ski")
        // The grandpa command restarts the routine over the running ski activity. It opens with an
        // idle, and another activity starts within 5.1 seconds.
        val routine = h.lines("grandpa", "tick 5.1").anims("grandpa")
        assertEquals("idle loop", routine.first())
        assertFalse(routine.drop(1).isEmpty(), "an activity of the routine starts after the idle")
        val test = h.lines("test_grandpa", "tick 200").anims("grandpa")
        val firsts = listOf("scythe/start", "spade/dig", "bucket/fill", "grandpa_bench/book", "kite/launch", "duck/feed", "sunbathe/lie_down", "fishing/start", "mushroom/search")
        // The names are filtered out of everything started in 200 seconds. The first nine matches
        // must be the list exactly, so each activity starts once, in this order, before any
        // repeats.
        assertEquals(firsts, test.filter { it in firsts }.take(firsts.size))
    }
}
