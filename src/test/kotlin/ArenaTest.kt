/*
 * These tests drive a village arena through host commands and check the printed lines. They cover
 * start-up, the snowman, appearing after a pause and wind and rain. They also cover the flock,
 * pausing, traces, detach and attach cycles, and failing commands.
 */
import app.village.BenchNames
import app.village.HumanKind
import app.village.VillageLandscape
import base.Env
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import yo.lib.mp.model.landscape.LandscapeModel

class ArenaTest {
    @Test
    fun startShowsTheTreeAndStartsTheActors() {
        lateinit var h: host.Host
        val out = printed { h = host("season=winter") }
        for (line in listOf(
            "skin tree winter", "color tree tree_shadow 0x1E2A14", "anim tree 1 idle_storm loop", "alpha tree 1 0.0",
            "attachment tree swing ", "attachment tree swing2 ", "+ grandpa", "+ cat2", "anim grandpa 0 idle loop",
            "anim ufo 0 idle loop", "+ well_spn", "+ stump_spn", "+ tree_wind", "+ tree_objects"
        )) assertTrue(line in out, line)
        assertFalse("+ snowman" in out)
        // The tree stands at the x of spot 8.
        assertEquals(h.arena.getSpots().getSpot(8).getPosition().x, h.arena.tree.worldX)
    }

    @Test
    fun snowmanShowsWhenRecentOrForcedAndActorsWaitInSpecialModes() {
        // The snowman shows when it was built 71 hours ago but not 73, so the cut-off lies between
        // them.
        assertTrue("+ snowman" in printed { host("snowman_build_timestamp=71h") })
        assertFalse("+ snowman" in printed { host("snowman_build_timestamp=73h") })
        val recording = printed { host("recording") }
        assertFalse("+ snowman" in recording)
        assertFalse("anim grandpa 0 idle loop" in recording)
        // The recording flag is global, so it is reset here before the next hosts are built.
        Env.isRecordingMode = false
        assertTrue("+ snowman" in printed { app.village.VillageArena.setSnowmanForced(true); host.Host(emptyList()) })
        // With actors paused, a new host never starts grandpa's idle animation.
        Env.actorsPaused().dispatch(true)
        assertFalse("anim grandpa 0 idle loop" in printed { host.Host(emptyList()) })
    }

    @Test
    fun appearResetsTheActorsOnlyAfterALongPause() {
        val h = host()
        h.arena.doorController.open()
        // A ten-second absence only logs disappear and appear again; every lines result ends with
        // an empty line.
        assertEquals(listOf("log VillageArena.doAppear()", "log VillageArena.doDisappear()", "log VillageArena.doAppear()", ""), h.lines("appear", "away 10"))
        val out = h.lines("away 301")
        assertTrue("anim door 0 close" in out)
        // After 301 seconds away the door closes before grandpa starts idling again.
        assertTrue(out.indexOf("anim door 0 close") < out.indexOf("anim grandpa 0 idle loop"))
        assertFalse(h.arena.doorController.isOpen())
    }

    @Test
    fun windDrivesTheTreeAndTheSeasonalStorm() {
        val h = host("season=winter")
        assertEquals(listOf("alpha tree 1 -0.0", ""), h.lines("wind 0"))
        assertEquals(listOf("alpha tree 1 -0.44444445", "anim tree_wind 0 winter_storm_snow2 loop", "timescale tree_wind 0 0.7166667", ""), h.lines("wind 10"))
        // A positive wind turns the tree wind to direction 1, and a negative one turns it to 2.
        assertEquals(1, h.arena.treeWind.direction)
        assertEquals(listOf("alpha tree 1 1.0", "anim tree_wind 0 winter_storm_snow3 loop", "timescale tree_wind 0 1.5500001", ""), h.lines("wind -15"))
        assertEquals(2, h.arena.treeWind.direction)
        h.lines("wind 0")
        // Once the wind calms, track 0 no longer loops.
        assertFalse(h.arena.treeWind.getSpineObject().state.getCurrent(0)!!.loop)
        h.run("season spring")
        assertTrue("anim tree_wind 0 spring_storm_flower loop" in h.lines("wind 7"))
        h.run("season autumn")
        assertTrue("anim tree_wind 0 calm_autumn loop" in h.lines("wind 2"))
    }

    @Test
    fun rainPlaysOnce() {
        val h = host()
        // A repeated "rain on" prints nothing, so the sound starts only once.
        assertEquals(listOf("ambient play rain", ""), h.lines("rain on", "rain on"))
        assertEquals(listOf("ambient stop rain", ""), h.lines("rain off", "rain off"))
    }

    @Test
    fun flockFollowsFullAndLocationChangesOnly() {
        val h = host()
        assertEquals(listOf(""), h.lines("context"))
        // A context change alone does not move the flock, but a location change and a season
        // change each scatter it once, which gives two logs.
        assertEquals(2, h.lines("location", "season summer").count { it == "log ChickenFlock.onContextChange()" })
    }

    @Test
    fun pausedActorsAreReplacedOnTheEngineThread() {
        val h = host()
        val grandpa = h.arena.grandpa
        h.run("paused on")
        // Pausing does not replace grandpa at once; the swap waits for the next tick.
        assertTrue(h.arena.grandpa === grandpa)
        val out = h.lines("tick 0.04")
        assertTrue("- grandpa" in out && "+ grandpa" in out)
        assertNotSame(grandpa, h.arena.grandpa)
        assertTrue(grandpa.isDisposed)
        // The replacement grandpa stays still while paused, even across 400 seconds.
        assertFalse("anim grandpa 0 idle loop" in out)
        assertEquals(listOf(""), h.lines("tick 400"))
        h.run("paused off")
        assertTrue("anim grandpa 0 idle loop" in h.lines("tick 0.04"))
    }

    @Test
    fun infoUpdatesNavigationAndPauseStopsTheTicker() {
        val h = host()
        assertEquals(listOf("log VillageNavigation.update()", ""), h.lines("info"))
        h.run("pause on")
        assertEquals(listOf(""), h.lines("ski", "tick 10").drop(2))
        // A ski command given during the pause takes effect only once the pause ends.
        assertTrue("anim grandpa 0 ski/start" in h.lines("pause off", "tick 10"))
    }

    @Test
    fun traceIsAddedAndRemoved() {
        val h = host()
        // For the four trace commands the output holds one add, one remove and a second add.
        assertEquals(listOf("+ grandpa_trace", "- grandpa_trace", "+ grandpa_trace", ""), h.lines("trace grandpa on", "trace grandpa on", "trace grandpa off", "trace grandpa on"))
        assertEquals(0x00FF33, h.arena.grandpa.trace!!.color)
    }

    @Test
    fun detachKeepsSharedSpinesUntilDispose() {
        val h = host()
        h.run("rain on")
        val detach = h.lines("detach")
        assertTrue("ambient stop rain" in detach && "- grandpa" in detach && "dispose spine grandpa" in detach)
        // Detaching stops the rain and disposes grandpa's Spine object but keeps the door and well
        // Spine objects.
        assertFalse(detach.any { it.startsWith("dispose spine door") || it.startsWith("dispose spine well") })
        // While detached, wind, rain and location commands print nothing, and the container is
        // empty.
        assertEquals(listOf(""), h.lines("wind 10", "rain off", "location"))
        assertTrue(h.arena.container().children.isEmpty())
        val dispose = h.lines("dispose")
        for (line in listOf("dispose spine tree", "dispose spine door", "dispose spine tree_wind", "dispose spine manager")) assertTrue(line in dispose, line)
        // A second dispose throws IllegalStateException.
        assertThrows<IllegalStateException> { h.arena.dispose() }
    }

    @Test
    fun attachedAgainTheVillageComesBackWhole() {
        val h = host("season=summer")
        val out = h.lines("force_snowman on", "detach", "attach", "tick 0.1", "stork", "tree", "tick 15")
        // After detach and attach, the forced snowman, the stork nest and both storks come back.
        for (line in listOf("+ snowman", "+ stork_nest", "anim stork 0 fly_in", "anim stork_mate 0 fly_in")) assertTrue(line in out, line)
        assertTrue(h.arena.storkController.stork().parent === h.arena.container())
        // The tree kick sound fires only once, so no duplicate listener survives the reattach.
        assertEquals(1, out.count { it == "event tree kick_tree snd" })
    }

    @Test
    fun unknownOrEarlyCommandsFail() {
        assertFalse(host().arena.test("nothing"))
        // Unknown commands fail, and so does a command on an arena whose host has not set it up.
        assertFalse(VillageLandscape(LandscapeModel()).arena.test("ski"))
    }

    @Test
    fun benchNamesNameEachHumansBench() {
        assertEquals("grandpa_bench", BenchNames.getBenchName(HumanKind.GRANDPA))
        assertEquals("grandma_bench", BenchNames.getBenchName(HumanKind.GRANDMA))
        val h = host()
        // The book command sends grandpa to sit on his bench, named "grandpa_bench".
        assertTrue("anim grandpa 0 grandpa_bench/sit_down" in h.lines("book", "tick 10"))
    }
}
