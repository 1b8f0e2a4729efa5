package app.village

import nav.NavGraph
import nav.NavNode
import rs.core.log
import rs.core.task.Task
import rs.lib.mp.spine.SpineObject
import spineactor.SpineActor
import util.RandomUtil
import yo.lib.mp.gl.landscape.context.Landscape
import yo.lib.mp.model.landscape.LandscapeModel

/**
 * The landscape the host loads: it creates the village arena, hands it this landscape with the
 * engine's model, and loads the actors once the arena is attached.
 */
class VillageLandscape(model: LandscapeModel) : Landscape(model) {
    override val arena = VillageArena()

    init {
        arena.init(this)
    }

    override fun attach() {
        super.attach()
        arena.loadActors()
    }
}

enum class HumanKind { GRANDPA, GRANDMA }

/** Loads the village's shared spines and builds the prop actors that show them. */
class VillageModel(private val arena: VillageArena) {
    fun loadDoorSpine(then: (SpineObject?) -> Unit) = loadSpine("door", then)

    fun loadWellSpine(then: (SpineObject?) -> Unit) = loadSpine("well", then)

    fun loadStumpSpine(then: (SpineObject?) -> Unit) = loadSpine("stump", then)

    fun loadTreeWindSpine(then: (SpineObject?) -> Unit) = loadSpine("tree_wind", then)

    fun loadTreeObjectsSpine(then: (SpineObject?) -> Unit) = loadSpine("tree_objects", then)

    fun loadSnowmanSpine(then: (SpineObject?) -> Unit) = loadSpine("snowman", then)

    fun createWell(spine: SpineObject) = create("well_spn", spine)

    fun createStump(spine: SpineObject) = create("stump_spn", spine)

    fun createTreeWind(spine: SpineObject) = create("tree_wind", spine)

    fun createTreeObjects(spine: SpineObject) = create("tree_objects", spine)

    /** A forced snowman whose spine was not loaded gets it loaded here. */
    fun createSnowman(spine: SpineObject?) =
        create("snowman", spine ?: SpineObject("snowman").also { arena.snowmanSpine = it })

    private fun loadSpine(name: String, then: (SpineObject?) -> Unit): Task {
        then(SpineObject(name))
        return Task.done()
    }

    private fun create(name: String, spine: SpineObject): SpineActor {
        val actor = SpineActor(arena)
        actor.name = name
        actor.content = spine
        actor.appear()
        arena.container().addChild(actor)
        return actor
    }
}

/** The navigation graph: one node for each spot of the front row of the landscape's layout. */
class VillageNavigation(private val arena: VillageArena) {
    private val graph = NavGraph()

    fun graph() = graph

    fun update() {
        graph.setNodes((0 until 20).map { NavNode(arena.getSpots().getSpot(it).getPosition()) })
        log("VillageNavigation.update()")
    }
}

/**
 * While the actors run, brings grandpa and grandma together now and then: every 60 to 120 seconds,
 * once both are between activities, it starts one of their scenes of the season, and they walk to
 * the meeting point.
 */
class VillageScheduler(private val arena: VillageArena) {
    private var left = 0f

    fun start() {
        stop()
        left = RandomUtil.range(MIN_SECONDS, MAX_SECONDS)
        arena.ticker().onTick.addListener(::tick)
    }

    fun stop() = arena.ticker().onTick.removeListener(::tick)

    private fun tick(dt: Float) {
        left -= dt
        if (left > 0f || arena.grandpa.script != null || arena.grandma.script != null) return
        left = RandomUtil.range(MIN_SECONDS, MAX_SECONDS)
        val scenes = if (arena.landscape().context.season().id() == "winter") {
            listOf({ arena.startSnowball() }, { arena.startPhoto() }, { arena.startPattyCake() })
        } else {
            listOf({ arena.startSwings() }, { arena.startPhoto() }, { arena.startPattyCake() })
        }
        scenes.random()()
    }

    companion object {
        const val MIN_SECONDS = 60f
        const val MAX_SECONDS = 120f
    }
}

class VillageMoveController(private val arena: VillageArena)
