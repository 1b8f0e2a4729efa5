/*
 * Checks grandpa's longer scenes: coffee, shaman, woodcutter and winter fishing. Random choices
 * are checked over many draws or repeated runs rather than single results. Shaman timing is read
 * from the spine track between small ticks, and the weather decides whether the shaman walks or
 * starts in place. Winter fishing is checked through its intro, its fish, its finish and its event
 * bus, which answers an interaction request only after a sleep flag is set.
 */
import app.village.grandpa.FishPool
import app.village.grandpa.GrandpaCoffeeScene
import app.village.grandpa.GrandpaShamanScene
import app.village.grandpa.GrandpaWinterFishingScene
import debug.DebugFlags
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import script.EventBus
import script.SceneAction
import util.WeightedChoice

class SceneTest {
    @Test
    fun coffeeIdlesByWeightUntilTheSceneEnds() {
        val h = host()
        val out = h.lines("cup", "tick 31")
        val anims = out.anims("grandpa")
        // The first idle loop marks the end of the coffee scene; every animation before it must be
        // a coffee idle.
        val end = anims.indexOf("idle loop")
        assertTrue(end >= 10 && anims.take(end).all { it.startsWith("coffee/idle") })
        // WeightedChoice is built from the scene's own idle weights, so the test measures the same
        // table the scene draws from.
        val choice = WeightedChoice(GrandpaCoffeeScene().getIdleAnimations())
        val sniffs = (1..16000).count { choice.pick() == "coffee/idle_sniff" }
        // With a weight of 0.1 out of a total of 1.6, 16000 draws should give about 16000 × 0.1 /
        // 1.6 = 1000 sniffs; 700 to 1300 allows for chance.
        assertTrue(sniffs in 700..1300, "sniff is drawn 0.1 / 1.6 of the time, got $sniffs")
    }

    @Test
    fun shamanStartsOnSpot50DancesWithSoundAndLeaves() {
        val h = host()
        val start = h.lines("tamburin")
        assertEquals(h.arena.getSpots().getSpot(50).getPosition().x, h.arena.grandpa.worldX)
        assertTrue("attachment grandpa slot1 buben" in start)
        var danceStart = 0f
        // 300 steps of 0.04 s cover 12 seconds. Track 0 is read after each step, and a track entry
        // is expected to exist every time.
        val dance = printed {
            repeat(300) {
                h.run("tick 0.04")
                val entry = h.arena.grandpa.getSpineObject().state.getCurrent(0)!!
                // The dance's trackTime is kept the first time dance is current, with 0 meaning
                // not yet seen.
                if (entry.animationName == "schaman/dance" && danceStart == 0f) danceStart = entry.trackTime
            }
        }
        // At that first reading, the dance entry's trackTime must already be at least 2 seconds.
        assertTrue(danceStart >= 2f)
        val out = start + dance + h.lines("tick 30")
        val anims = out.anims("grandpa")
        assertEquals(listOf("schaman/start", "schaman/idle", "schaman/dance"), anims.take(3))
        // The drum moves to slot2, and a later slot2 line with nothing after the space clears it.
        assertTrue("attachment grandpa slot2 buben" in out && "attachment grandpa slot2 " in out)
        // Once the scene is over, grandpa's script is no longer a shaman scene.
        assertNull(h.arena.grandpa.script?.takeIf { it is GrandpaShamanScene })
        // With the debug switch on, the scene starts straight at the dance and plays the shaman
        // sound three times within 4 seconds.
        DebugFlags.isEnabled = true
        val debug = h.lines("tamburin", "tick 4")
        DebugFlags.isEnabled = false
        assertEquals("schaman/dance", debug.anims("grandpa").first())
        assertEquals(3, debug.count { it == "sound village/shaman.ogg" })
    }

    @Test
    fun shamanWalksUnlessTheWeatherBlocksIt() {
        val h = host()
        // The walk animation depends on both arguments: "idle" with false gives walk,
        // "schaman/idle" with true gives rotation/0, and "schaman/idle" with false gives null.
        assertEquals("walk", GrandpaShamanScene().getWalkAnimation("idle", false))
        assertEquals("rotation/0", GrandpaShamanScene().getWalkAnimation("schaman/idle", true))
        assertNull(GrandpaShamanScene().getWalkAnimation("schaman/idle", false))
        // In dry weather the shaman scene begins with a walk.
        assertEquals("walk loop", printed { h.arena.grandpa.startAction(GrandpaShamanScene()) }.anims("grandpa").first())
        h.run("rain on")
        val blocked = printed { h.arena.grandpa.startAction(GrandpaShamanScene()) }
        // With rain on, it starts with rotation/0 at spot 50 instead of walking there.
        assertEquals("rotation/0", blocked.anims("grandpa").first())
        assertEquals(h.arena.getSpots().getSpot(50).getPosition().x, h.arena.grandpa.worldX)
    }

    @Test
    fun woodcutterChopsEightToFourteenTimesAndCollectsTheFirewood() {
        val h = host()
        var chops = 0
        var fails = 0
        repeat(6) {
            val out = h.lines("axe", "tick 150")
            // The pattern matches choop_wood, choop_wood_fail and choop_wood_fail_2.
            val run = out.anims("grandpa").filter { it.matches(Regex("woodcutter/choop_wood(_fail(_2)?)?")) }
            assertTrue(run.size in 8..14, "${run.size} chops")
            // Each chop, failed or not, plays exactly one chop sound.
            assertEquals(run.size, out.count { it.startsWith("sound chop") })
            chops += run.size
            fails += run.count { "fail" in it }
            // The firewood is attached after the collect animation starts.
            assertTrue(out.indexOf("attachment grandpa slot1 firewood") > out.indexOf("anim grandpa 0 woodcutter/choop_wood_collect"))
            // A slot1 line later than the firewood one, with its slot value cleared, shows the
            // firewood is taken off again.
            assertTrue(out.lastIndexOf("attachment grandpa slot1 ") > out.indexOf("attachment grandpa slot1 firewood"))
        }
        // Over all six runs, the share of failed chops must fall between 0.2 and 0.6, for example
        // 30 fails of 66 chops.
        assertTrue(fails.toFloat() / chops in 0.2f..0.6f, "$fails of $chops fail")
    }

    @Test
    fun winterFishingRunsItsIntroDecidesAndFinishes() {
        // The season argument is set on the model before the arena starts, so the winter scene is
        // chosen from the start.
        val h = host("season=winter")
        val out = h.lines("fish", "tick 200")
        val anims = out.anims("grandpa")
        assertEquals(listOf("winter_fishing/start", "winter_fishing/drill_hole", "winter_fishing/start_2"), anims.take(3))
        // The line right after the start animation sets a mix of 0 on track 0.
        assertEquals("mix grandpa 0 0.0", out[out.indexOf("anim grandpa 0 winter_fishing/start") + 1])
        // Lines that do not end in a space attach a real fish, and each such fish must come from
        // FishPool.
        assertTrue(out.filter { it.startsWith("attachment grandpa fish ") && !it.endsWith(" ") }.all { it.substringAfterLast(" ") in FishPool.fishes() })
        assertTrue(out.any { it.startsWith("attachment grandpa fish ") && !it.endsWith(" ") })
        val finish = out.indexOf("anim grandpa 0 winter_fishing/finish")
        // After finish, the bucket is put in slot2 and the stage effect 2 is logged.
        assertTrue(finish > 0 && out.subList(finish, out.size).containsAll(listOf("attachment grandpa slot2 bucket", "log stage fx 2")))
        assertFalse(h.arena.grandpa.script is GrandpaWinterFishingScene)
        // A second fish on the same host prints camera 40 within one second, as the message says
        // the intro phase is done.
        assertTrue("log camera 40" in h.lines("fish", "tick 1"), "phase 1 is done: no intro")
    }

    @Test
    fun interactionIsAnsweredOnlyWhileAsleepAndKeepsHimAsleep() {
        val h = host("season=winter")
        // Without a tick, the fish command alone leaves the winter fishing scene as grandpa's
        // script, so it can be cast.
        h.run("fish")
        val scene = h.arena.grandpa.script as GrandpaWinterFishingScene
        val answers = mutableListOf<EventBus.Event>()
        scene.eventBus.subscribe("interaction_response", object : EventBus.Listener<EventBus.Event> {
            override fun onEvent(event: EventBus.Event) {
                answers.add(event)
            }
        })
        val request = EventBus.Event("interaction_request", h.arena.grandpa)
        // Before the sleep flag is set, a request to the scene's bus throws instead of being
        // answered.
        assertThrows<IllegalStateException> { scene.eventBus.post(request) }
        scene.eventBus.post(SceneAction.SetFlag("fishing_sleep"))
        // After the flag, the same request brings exactly one response.
        scene.eventBus.post(request)
        assertEquals(1, answers.size)
        // From the first default sleep onwards, every winter fishing animation in the next 20
        // seconds must be the same sleep, and at least one must occur.
        val asleep = h.lines("tick 20").anims("grandpa").filter { it.startsWith("winter_fishing/") }.dropWhile { it != "winter_fishing/sleep/default" }
        assertTrue(asleep.isNotEmpty() && asleep.all { it == "winter_fishing/sleep/default" })
    }
}
