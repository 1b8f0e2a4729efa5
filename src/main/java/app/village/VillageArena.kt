/*
 * Runs the village scene. doInit sets up the ticker and spine manager, and doLoad loads the tree
 * and shared prop spines. doAfterAttach builds controllers, actors and props from them, then
 * starts the routines. doAppear restarts actors after a long enough pause, and doDetach disposes
 * children but keeps the loaded spines, which doDispose frees with the spine manager. Wind,
 * weather and landscape-context events drive the tree sway, the seasonal wind animation, the rain
 * sound and the chicken flock. doTest maps debug commands to scripts, and the start helpers wait
 * for every involved actor to load before wiring a shared interaction.
 */
package app.village

import animal.BehaviourStep
import animal.Pose
import animal.RunScript
import app.village.grandpa.GrandpaCoffeeScene
import app.village.grandpa.GrandpaShamanScene
import app.village.grandpa.GrandpaWinterFishingScene
import app.village.grandpa.GrandpaWoodcutterScene
import arena.ActionScript
import arena.AmbientSounds
import arena.Arena
import base.Clock
import base.Direction
import base.Env
import birds.Bird
import birds.BirdPool
import birds.BirdScript
import bugs.Bug
import bugs.BugPool
import bugs.BugScript
import canines.Dog
import canines.DogFetchScript
import canines.DogScript
import cattle.Cow
import cattle.CowScript
import dragonflies.Dragonfly
import dragonflies.DragonflyPool
import dragonflies.DragonflyScript
import equine.CartScript
import equine.Horse
import equine.HorseScript
import felines.Cat
import felines.CatRoof
import felines.CatScript
import felines.CatWalkPlan
import grandfather.BenchSitScript
import grandfather.BucketScript
import grandfather.BuildSnowmanScript
import grandfather.DuckScript
import grandfather.ExerciseScript
import grandfather.FishingScript
import grandfather.Grandpa
import grandfather.GrandpaScript
import grandfather.KiteScript
import grandfather.MushroomScript
import grandfather.PaintScript
import grandfather.PigChaseScript
import grandfather.PullUpsScript
import grandfather.ScytheScript
import grandfather.SkatingScript
import grandfather.SkiScript
import grandfather.SleighScript
import grandfather.SpadeScript
import grandfather.SunbatheScript
import grandfather.SwimScript
import grandfather.TreeScript
import grandfather.TurnsScript
import granny.Grandma
import granny.GrandmaScript
import granny.GrandmaYogaScript
import granny.PortraitPoseScript
import human.HumanInteractionStep
import insects.Insect
import insects.InsectPool
import insects.InsectScript
import interactions.GrandmaCatInteraction
import interactions.PattyCakeInteraction
import interactions.PhotoInteraction
import interactions.SausageInteraction
import interactions.SnowballInteraction
import interactions.StickInteraction
import interactions.SugarInteraction
import interactions.SwingInteraction
import machines.Tractor
import machines.TractorScript
import aliens.Ufo
import aliens.UfoAlienScript
import aliens.UfoFlightScript
import mathutil.MathUtil
import motion.InteractionStep
import motion.WalkToScript
import nav.NavGraph
import poultry.ChickenFlock
import rs.core.event.DeltaEvent
import rs.core.log
import rs.core.task.CompoundTask
import rs.core.task.Task
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorContainer
import rs.lib.mp.gl.actor.ActorSorting
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.TracePath
import rs.lib.mp.spine.RsSpineManager
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import spineactor.SpineActor
import storks.BabyDeliveryScript
import storks.MateScript
import storks.StorkController
import storks.StorkScript
import swine.Pig
import timeutil.TimeUtil
import util.RandomUtil
import util.WeightedChoice
import world.VillageTrack
import world.VillageWorld
import yard.BenchController
import yard.DoorController
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import kotlin.random.Random

class VillageArena : Arena() {
    /**
     * Declared before villageWorld because that initializer calls getNavGraph, which reads this
     * field; swapping the two would reach it while it is still null.
     */
    private val navigation = VillageNavigation(this)
    private val villageWorld = VillageWorld(getNavGraph())
    /**
     * Loads the prop spines in doLoad and builds the well, stump, tree-wind, tree-objects and
     * snowman actors from them in doAfterAttach.
     */
    val worldModel = VillageModel(this)

    /**
     * Loaded once in doLoad, kept across detach and disposed only in doDispose; doDetach removes
     * them from their actors before the children are disposed.
     */
    private var doorSpine: SpineObject? = null
    private var wellSpine: SpineObject? = null
    private var stumpSpine: SpineObject? = null
    private var treeWindSpine: SpineObject? = null
    private var treeObjectsSpine: SpineObject? = null
    /**
     * Unlike the other spines this may stay null: it is loaded only for a recent snowman or in
     * recording or screenshot mode.
     */
    var snowmanSpine: SpineObject? = null

    /**
     * Created in doAfterAttach; reading this or any other lateinit field earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var doorController: DoorController

    lateinit var benchController: BenchController

    /**
     * Assigned in createActors, which runs again when actors are paused, so these fields then
     * point at fresh, unstarted instances.
     */
    lateinit var grandpa: Grandpa
    lateinit var grandma: Grandma
    lateinit var dog: Dog

    lateinit var cat: Cat
    lateinit var horse: Horse
    lateinit var cow: Cow
    lateinit var pig: Pig

    lateinit var well: SpineActor

    lateinit var tree: AppleTree

    lateinit var treeWind: SpineActor

    lateinit var treeObjects: SpineActor

    lateinit var tractor: Tractor

    lateinit var ufo: Ufo

    /**
     * Optional props; doDetach disposes the door, fence, barrel and sack actors and resets them to
     * null.
     */
    var doorActor: SpineActor? = null

    var fenceActor: SpineActor? = null

    var stumpActor: SpineActor? = null

    var barrelActor: SpineActor? = null

    var sackActor: SpineActor? = null

    /**
     * The secondary cat, created last in createActors under the name cat2; startCatFight loads it
     * alongside cat.
     */
    lateinit var cat2: Cat

    /**
     * Chicken flock
     */
    lateinit var chickenFlock: ChickenFlock

    /**
     * Name of the last wind animation started on treeWind, so onWindChange restarts it only when
     * the tier changes; cleared on attach so the first call plays again.
     */
    private var currentWeatherAnimation: String = ""

    /**
     * Every actor from createActors in creation order; it is only appended to, so after a pause it
     * also holds disposed actors, which disposeActors skips.
     */
    private val actors = mutableListOf<SpineActor>()
    val scheduler = VillageScheduler(this)

    /**
     * The stork controller and the four pools are registered as arena parts in doInit.
     */
    val storkController = StorkController()
    val insectPool = InsectPool()
    private val dragonflyPool = DragonflyPool()
    private val bugPool = BugPool()
    private val birdPool = BirdPool()

    val cellIndicesA = listOf(24, 5, 0, 23, 1, 21, 22)

    private val cellIndicesB = listOf(
        39,
        38,
        37,
        43,
        15,
        11,
        42,
        29,
        30,
        31,
        32
    )
    val moveController = VillageMoveController(this)

    val villageLandscape: VillageLandscape
        get() = landscape() as VillageLandscape

    val landscapeAsVillage: VillageLandscape
        get() = landscape() as VillageLandscape

    /**
     * The container is an ActorContainer named "arena"; doAfterAttach installs ActorSorting on it.
     */
    override fun doCreateContainer(): DisplayObject {
        val result = ActorContainer()
        result.name = "arena"
        return result
    }

    override fun getWorld(): VillageWorld = villageWorld

    override fun getNavGraph(): NavGraph = navigation.graph()

    /** The colour of the shadows that props cast on the ground. */
    fun getShadowColor() = 0x1E2A14

    /**
     * Creates the tree, so tree is usable only after this runs, then starts one CompoundTask for
     * the tree and prop spine loads and returns it for the caller to wait on. Each callback stores
     * its spine, and checkNotNull makes a null result throw, except for the optional snowman.
     */
    override fun doLoad(): Task {
        tree = AppleTree(this)
        val result = CompoundTask()
        result.add(worldModel.loadDoorSpine { doorSpine = checkNotNull(it) })
        result.add(worldModel.loadWellSpine { wellSpine = checkNotNull(it) })
        result.add(worldModel.loadStumpSpine { stumpSpine = checkNotNull(it) })
        result.addOrNot(tree.load())
        result.add(worldModel.loadTreeWindSpine { treeWindSpine = checkNotNull(it) })
        result.add(worldModel.loadTreeObjectsSpine { treeObjectsSpine = checkNotNull(it) })
        // Example: with no recent snowman and neither recording nor screenshot mode, no snowman
        // task is added and snowmanSpine stays null.
        if (isSnowmanRecent() || Env.isRecordingMode || Env.isScreenshotMode) {
            result.add(worldModel.loadSnowmanSpine { snowmanSpine = it })
        }
        result.start()
        return result
    }

    /**
     * Tear-down order: detach the door controller, stop the scheduler and hide the tree, then pull
     * each loaded spine out of its named actor before container().disposeChildren() runs, since
     * doDispose frees those spines later.
     */
    override fun doDetach() {
        log("[" + renderer().name + "] === VillageArena.doDetach()")
        doorController.detach()
        scheduler.stop()
        tree.hide()
        detachSpine(container().getChildByName("door_spn"), doorSpine)
        detachSpine(container().getChildByName("well_spn"), wellSpine)
        detachSpine(container().getChildByName("stump_spn"), stumpSpine)
        detachSpine(container().getChildByName("tree_wind"), treeWindSpine)
        detachSpine(container().getChildByName("tree_objects"), treeObjectsSpine)
        doorActor?.dispose()
        doorActor = null
        fenceActor?.dispose()
        fenceActor = null
        barrelActor?.dispose()
        barrelActor = null
        sackActor?.dispose()
        sackActor = null

        // The snowman actor may be nested, so it is looked up recursively, and the spine is
        // detached only while it is still that actor's direct child.
        val actorChild = container().getChildByNameOrNullRecursive("snowman")
        if (snowmanSpine?.parent == actorChild) {
            detachSpine(actorChild, snowmanSpine)
        }

        // Children are disposed first, then the chickens and the actor list; disposeActors skips
        // any actor that is already disposed by then.
        container().disposeChildren()
        disposeActors()

        // Removes the listeners that doAfterAttach added, then stops and clears the ambient
        // sounds.
        landscape().context.onChange.removeListener(::onLandscapeContextChange)
        landscape().model().wind().onChange.removeListener(::onWindChange)
        landscape().model().momentModel().weather().onChange.removeListener(::onWeatherChange)
        ambience().stopAll()
        ambience().clear()

        log("[" + renderer().name + "] === ~VillageArena.doDetach()")
    }

    override fun doDisappear() {
        log("VillageArena.doDisappear()")
    }

    /**
     * Frees the tree, the loaded spines, the ticker and the paused listener, then calls super, and
     * disposes the spine manager last, after everything that holds spines. A second call throws
     * IllegalStateException.
     */
    override fun doDispose() {
        log("[" + renderer().name + "] === VillageArena.doDispose()")
        if (!disposed) {
            tree.dispose()
            disposeSpine(doorSpine)
            disposeSpine(wellSpine)
            disposeSpine(stumpSpine)
            disposeSpine(treeWindSpine)
            disposeSpine(treeObjectsSpine)
            disposeSpine(snowmanSpine)
            ticker().stop()
            Env.actorsPaused().removeListener(::onActorsPausedChange)
            super.doDispose()
            spineManager().dispose()
            log("[" + renderer().name + "] === ~VillageArena.doDispose()")
        } else {
            throw IllegalStateException("VillageArena is already disposed")
        }
    }

    override fun doLandscapeInfoChange(delta: LandscapeInfoDelta) {
        // Rebuilds the navigation graph whenever the landscape info changes.
        navigation.update()
    }

    override fun doInit() {
        kind = "arena"
        // The ticker runs only while the arena is playing; doPause switches it afterwards.
        ticker().setRunning(isPlaying())

        // The spine manager is built from the renderer here and disposed at the very end of
        // doDispose.
        val spineManager = RsSpineManager(renderer())
        setSpineManager(spineManager)
        Env.actorsPaused().addListener(::onActorsPausedChange)

        setInteractive(true)

        addPart(storkController)
        addPart(insectPool)
        addPart(dragonflyPool)
        addPart(bugPool)
        addPart(birdPool)
    }

    override fun doPause(paused: Boolean) {
        ticker().setRunning(!paused)
    }

    /**
     * Debug hook: returns false when not attached or for an unknown command, and true otherwise.
     * Many commands only queue work in loadThen callbacks, so true does not mean the action has
     * started.
     */
    override fun doTest(s: String?): Boolean {
        if (!attached) return false
        when (s) {
            "ski" -> grandpa.startAction(SkiScript())
            "horse" -> {
                // Puts the horse, not resting, on a random meadow lane and walks it fast 200 to
                // 400 units along its facing. For example, worldX 100, a positive sign and a pick
                // of 300 give a target of 400.
                horse.loadThen {
                    horse.stop()
                    horse.setLane(getWorld().meadow().randomLine())
                    horse.setResting(false)
                    horse.placeOnLane()
                    val script = HorseScript()
                    val walk = WalkToScript(
                        horse.worldX + Direction.sign(horse.direction) * RandomUtil.range(200f, 400f)
                    )
                    walk.setFast(true)
                    script.addLast(walk)
                    horse.runScript(script)
                }
            }
            "yoga" -> {
                // ExerciseScript takes an index: yoga always uses 2, and workout uses a random 0,
                // 1 or 2 from Random.nextInt(3).
                val script = ExerciseScript(2)
                script.setFlags(1u)
                grandpa.startAction(script)
            }
            "workout" -> {
                val script = ExerciseScript(Random.nextInt(3))
                script.setFlags(1u)
                grandpa.startAction(script)
            }
            "bucket" -> grandpa.startAction(BucketScript())
            "snowball" -> startSnowball(1u)
            "dog_play" -> startDogPlay(1u)
            "patty_cake" -> startPattyCake(1u)
            "artist" -> {
                grandpa.startAction(
                    PaintScript(
                        0
                    )
                )
            }
            "sleigh" -> {
                val script = SleighScript()
                script.setFlags(1u)
                grandpa.startAction(script)
            }
            "turns" -> grandpa.startAction(TurnsScript())
            "pig_chase" -> grandpa.startAction(PigChaseScript())
            "1" -> {
                log("1")
                spawnBird()
            }
            "swim" -> grandpa.startAction(
                SwimScript())
            "firefly" -> {
                val firefly = Insect(insectPool, Insect.Type.FIREFLY)
                container().addChild(firefly)
                firefly.placeRandomly()
                firefly.playScript(InsectScript())
            }
            "cart" -> grandpa.loadThen {
                grandpa.stop()
                horse.loadThen {
                    horse.stop()
                    val script = HorseScript()
                    val cart = CartScript()
                    cart.setActor(horse)
                    cart.setWithGrandpa()
                    cart.setFlags(1u)
                    script.addThen(cart) {
                        val homeScript = GrandpaScript()
                        homeScript.returnHome()
                        grandpa.runScript(homeScript)
                    }
                    horse.runScript(script)
                }
            }
            "scythe" -> grandpa.startAction(ScytheScript())
            "mona" -> grandma.loadThen {
                val pose = PortraitPoseScript()
                pose.setFlags(3u)
                grandma.runHumanScript(pose)
                val paint = PaintScript(1)
                paint.setFlags(2u)
                grandpa.startAction(paint)
            }
            "photo" -> startPhoto(1u)
            "duck" -> grandpa.startAction(DuckScript())
            "stork" -> storkController.nest().loadThen {
                storkController.nest().start()
                storkController.stork().playScript(StorkScript(storkController))
                storkController.mate().playScript(MateScript(storkController))
            }
            "cup" -> grandpa.startAction(GrandpaCoffeeScene())
            "dog" -> {
                dog.stop()
                dog.startWandering()
            }
            "cat" -> {
                cat.stop()
                cat.startRoaming()
            }

            "cat_roof" -> startCatRoof(1u)
            "tree" -> {
                val script = TreeScript()
                script.setFlags(1u)
                grandpa.startAction(script)
            }
            "clew" -> startClew(1u)
            "cat_fight" -> startCatFight(1u)
            "skating" -> {
                val script = SkatingScript()
                script.setFlags(1u)
                grandpa.startAction(script)
            }
            "grandpa" -> {
                grandpa.stop()
                grandpa.startDailyRoutine()
            }
            "grandma" -> {
                grandma.stop()
                grandma.startHousework()
            }
            "2" -> {
                log("2")
                cat.stop()
                cat.loadThen {
                    cat.appear()
                    cat.setLane(getWorld().yard().randomLine())
                    cat.direction = 2
                    // Places the cat at offscreenX for the side opposite its facing direction 2,
                    // then runs a walk plan as a behaviour step.
                    cat.worldX = cat.offscreenX(Direction.opposite(cat.direction))
                    val script = CatScript(cat)
                    val plan = CatWalkPlan(script)
                    script.add(BehaviourStep(plan))
                    cat.runScript(script)
                }
            }
            "sausage" -> startSausage(1u)
            "fish" -> {
                // In winter the fishing scene replaces FishingScript; both get flags 1.
                val script = if (landscape().context.season().id() == "winter") GrandpaWinterFishingScene() else FishingScript()
                script.setFlags(1u)
                grandpa.startAction(script)
            }
            "dragonfly" -> {
                val dragonfly = Dragonfly(dragonflyPool)
                container().addChild(dragonfly)
                dragonfly.playScript(DragonflyScript())
            }
            "stork_baby" -> {
                storkController.stork().playScript(BabyDeliveryScript(true))
            }
            "grandma_cat_play" -> {
                startGrandmaCatPlay(1u)
            }
            "sugar" -> startSugar(1u)
            "grandma_yoga" -> {
                val script = GrandmaYogaScript()
                script.setFlags(1u)
                grandma.startChore(script)
            }
            "mushroom" -> {
                val mushroom = MushroomScript()
                // Flags are set only when Env.isDebug is on; otherwise the script keeps its
                // defaults.
                if (Env.isDebug) mushroom.setFlags(1u)
                grandpa.startAction(mushroom)
            }
            "axe" -> grandpa.startAction(GrandpaWoodcutterScene())
            "cow" -> cow.loadThen {
                cow.stop()
                cow.setResting(false)
                cow.resetPose()
                cow.setLane(getWorld().meadow().randomLine())
                cow.placeOnLane()
                val script = CowScript()
                val walk = WalkToScript(
                    cow.worldX + Direction.sign(cow.direction) * RandomUtil.range(200f, 400f)
                )
                walk.setFast(true)
                script.addLast(walk)
                cow.runScript(script)
            }
            "ufo_flight" -> ufo.loadThen { ufo.runScript(UfoFlightScript()) }
            "ufo_grandpa" -> ufo.loadThen {
                grandpa.loadThen {
                    ufo.stop()
                    grandpa.stop()
                    grandpa.appear()
                    // Grandpa starts at node 0 of the navigation graph with a random facing and a
                    // script set to watch the sky.
                    grandpa.setWorldPositionXZ(getNavGraph().node(0).position())
                    grandpa.direction = Direction.random()
                    val script = GrandpaScript()
                    script.setActor(grandpa)
                    script.setWatchSky()
                    grandpa.runScript(script)
                }
            }
            "ufo_cow" -> ufo.loadThen {
                cow.loadThen {
                    ufo.stop()
                    cow.stop()
                    cow.setLane(getWorld().meadow().randomLine())
                    cow.appear()
                    cow.direction = Direction.random()
                    val range = cow.walkRange()
                    // The cow's x is drawn at random from its walk range after that range is grown
                    // by minus the cow's width.
                    range.grow(-cow.width)
                    cow.worldX = RandomUtil.inRange(range)
                    val script = CowScript()
                    script.setActor(cow)
                    script.setEnter(true)
                    cow.runScript(script)
                }
            }
            "ufo_alien" -> ufo.loadThen { ufo.runScript(UfoAlienScript()) }
            "butterfly" -> {
                // At night the pool gets a moth instead of a butterfly.
                val type = if (insectPool.isNight()) Insect.Type.MOTH else Insect.Type.BUTTERFLY
                val butterfly = Insect(insectPool, type)
                container().addChild(butterfly)
                butterfly.placeRandomly()
                butterfly.playScript(InsectScript())
            }
            "tractor" -> tractor.loadThen {
                val script = TractorScript()
                script.setFlags(1u)
                script.setActor(tractor)
                script.setPassThrough(true)
                script.setFromEdge()
                tractor.runScript(script)
            }
            "pullups" -> tree.loadThen {
                val script = PullUpsScript()
                script.setFlags(1u)
                grandpa.startAction(script)
            }
            "spade" -> {
                val spade = SpadeScript()
                spade.setFlags(1u)
                grandpa.startAction(spade)
            }
            "milk" -> grandma.milkCow()
            "tamburin" -> {
                val script = GrandpaShamanScene()
                script.setFlags(1u)
                grandpa.startAction(script)
            }
            "kite" -> grandpa.startAction(KiteScript())
            "book" -> {
                val script = BenchSitScript(3)
                script.setFlags(1u)
                grandpa.startAction(script)
            }
            "guitar" -> {
                val script = BenchSitScript(1)
                script.setFlags(1u)
                grandpa.startAction(script)
            }
            "test_grandpa" -> grandpa.loadThen {
                grandpa.stop()
                grandpa.runGrandpaTest()
            }
            "bone" -> dog.loadThen {
                dog.stop()
                dog.appear()
                dog.setLane(VillageTrack.Line.ABOVE_ROAD)
                dog.direction = if (Random.nextBoolean()) 1 else 2
                // Starts the dog 40 units behind its home-range centre, measured against its
                // facing. For example, centre 500 and a sign of +1 give 460.
                dog.worldX = dog.homeRange().center() - Direction.sign(dog.direction) * 40f
                val script = DogScript()
                val fetch = DogFetchScript()
                // The fetched item is picked at random from four names.
                fetch.setItem(RandomUtil.pick(arrayOf("bone", "dinoSkull", "helmet", "chest")))
                script.add(fetch)
                dog.runScript(script)
            }
            "test_dog" -> dog.loadThen {
                dog.stop()
                dog.runDogTest()
            }
            "bench" -> {
                val script = BenchSitScript(0)
                script.setFlags(1u)
                grandpa.startAction(script)
            }
            "sunbathe" -> {
                val script = SunbatheScript()
                script.setFlags(1u)
                grandpa.startAction(script)
            }
            "test_grandma" -> grandma.loadThen {
                grandma.stop()
                grandma.runGrandmaTest()
            }
            "balalayka" -> {
                val script = BenchSitScript(2)
                script.setFlags(1u)
                grandpa.startAction(script)
            }
            "horse_run" -> {
                horse.stop()
                horse.loadThen {
                    horse.setLane(WeightedChoice(arrayOf(0.5f to VillageTrack.Line.ROAD)).pick())
                    horse.placeOnLane()
                    val script = HorseScript()
                    // One of three gait names is picked at random for RunScript.
                    val gait = RandomUtil.pick(arrayOf("run", "grot", "canter"))
                    script.add(RunScript(gait))
                    horse.runScript(script)
                }
            }
            "test_cat" -> if (this::cat.isInitialized) {
                cat.loadThen {
                    cat.stop()
                    cat.runCatTest()
                }
            }
            "test_cow" -> cow.loadThen { cow.runCowTest() }
            "test_horse" -> horse.loadThen { horse.runHorseTest() }
            "snowman" -> {
                val script = BuildSnowmanScript()
                script.setFlags(3u)
                grandpa.startAction(script)
            }
            "swings" -> startSwings(1u)
            "bug" -> {
                val bug = Bug(bugPool)
                container().addChild(bug)
                bug.playScript(BugScript())
            }
            else -> return false
        }
        return true
    }

    /**
     * Order matters: navigation is rebuilt before the world attaches the landscape, and tree.show
     * runs before onWindChange reads track 1. treeWind is also assigned before onWindChange
     * touches it. checkNotNull throws if doLoad did not deliver a spine.
     */
    override fun doAfterAttach() {
        log("[" + renderer().name + "] === VillageArena.doAfterAttach()")
        ActorSorting.install(container())
        navigation.update()
        getWorld().attachLandscape(villageLandscape)
        currentWeatherAnimation = ""
        landscape().context.onChange.addListener(::onLandscapeContextChange)
        landscape().model().wind().onChange.addListener(::onWindChange)
        landscape().model().momentModel().weather().onChange.addListener(::onWeatherChange)
        val doorSpine = checkNotNull(this.doorSpine)
        doorController = DoorController(doorSpine, landscapeModel())
        benchController = BenchController(landscapeModel())
        tree.show()
        createActors()
        startActors()
        val wellSpine = checkNotNull(this.wellSpine)
        well = worldModel.createWell(wellSpine)
        val stumpSpine = checkNotNull(this.stumpSpine)
        worldModel.createStump(stumpSpine)
        val treeWindSpine = checkNotNull(this.treeWindSpine)
        treeWind = worldModel.createTreeWind(treeWindSpine)
        val treeObjectsSpine = checkNotNull(this.treeObjectsSpine)
        treeObjects = worldModel.createTreeObjects(treeObjectsSpine)
        // Either a recent snowman or the companion's forced flag creates it; createSnowman
        // receives snowmanSpine as loaded, which may be null.
        if (isSnowmanRecent() || snowmanForced) {
            worldModel.createSnowman(snowmanSpine)
        }

        // Applies the wind state present at attach time, passing a null event.
        onWindChange(null)
        if (Env.isDebug) {
            onDebugAttach()
        }
        log("[" + renderer().name + "] === ~VillageArena.doAfterAttach()")
    }

    /**
     * Returns early unless a pause time is set and more than appearDelay has passed since it. For
     * example, outside debug 400000 after the pause exceeds 300000, so the door is closed and
     * every actor is stopped and restarted.
     */
    override fun doAppear() {
        log("VillageArena.doAppear()")
        if (TimeUtil.isUnset(landscape().lastPauseTime()) || Clock.now() - landscape().lastPauseTime() <= appearDelay) {
            return
        }
        if (doorController.isOpen()) {
            doorController.close()
        }
        resetActors()
        startActors()
    }

    private fun onDebugAttach() {
    }

    private fun createActors() {
        // The flock is not in the actors list; reset, start and dispose handle it separately.
        chickenFlock = ChickenFlock(this)
        val grandpaActor = Grandpa(this)
        container().addChild(grandpaActor)
        actors.add(grandpaActor)
        grandpa = grandpaActor
        val grandmaActor = Grandma(this)
        container().addChild(grandmaActor)
        actors.add(grandmaActor)
        grandma = grandmaActor
        val dogActor = Dog(this)
        container().addChild(dogActor)
        actors.add(dogActor)
        dog = dogActor
        val catActor = Cat(this)
        container().addChild(catActor)
        actors.add(catActor)
        cat = catActor
        val horseActor = Horse(this)
        container().addChild(horseActor)
        actors.add(horseActor)
        horse = horseActor
        val cowActor = Cow(this)
        container().addChild(cowActor)
        actors.add(cowActor)
        cow = cowActor
        val pigActor = Pig(this)
        container().addChild(pigActor)
        actors.add(pigActor)
        pig = pigActor
        val tractorActor = Tractor(this)
        container().addChild(tractorActor)
        actors.add(tractorActor)
        tractor = tractorActor
        val ufoActor = Ufo(this)
        container().addChild(ufoActor)
        actors.add(ufoActor)
        ufo = ufoActor
        // The second cat is renamed cat2 and marked secondary before being added.
        val secondCat = Cat(this)
        secondCat.name = "cat2"
        secondCat.setSecondary(true)
        container().addChild(secondCat)
        actors.add(secondCat)
        cat2 = secondCat
    }

    private fun resetActors() {
        chickenFlock.reset()
        for (actor in actors) {
            actor.stop()
        }
    }

    private fun disposeActors() {
        chickenFlock.disposeChickens()
        for (actor in actors) {
            if (!actor.isDisposed) {
                actor.dispose()
            }
        }
    }

    private fun disposeSpine(spineObject: SpineObject?) {
        if (spineObject != null && !spineObject.isDisposed) {
            spineObject.dispose()
        }
    }

    /**
     * Starts the actors' routines unless actors are paused or one of the special modes is on.
     */
    private fun startActors() {
        // Actors stay idle while Env.actorsPaused holds true or in screenshot or recording mode;
        // the scheduler starts only together with them.
        if (!(Env.actorsPaused().value() as Boolean) && !Env.isScreenshotMode && !Env.isRecordingMode) {
            chickenFlock.start()
            grandpa.startDailyRoutine()
            grandma.startHousework()
            dog.startWandering()
            cat.startRoaming()
            cow.startGrazing()
            horse.startTrotting()
            tractor.startDriving()
            ufo.startVisits()
            scheduler.start()
        }
    }

    /**
     * The work is posted to the engine thread. Pausing stops the scheduler and replaces all actors
     * with new instances that are not started, and unpausing starts them.
     */
    fun onActorsPausedChange(paused: Boolean) {
        engine().threadController.post {
            if (paused) {
                scheduler.stop()
                disposeActors()
                createActors()
            } else {
                startActors()
            }
        }
    }

    /**
     * Maps the wind strength to the tree sway and to the seasonal tree animation.
     */
    private fun onWindChange(e: DeltaEvent?) {
        // Strength grows with the square of the wind speed: 0.6125 / 137.8125 is 1/225, so
        // strength is (|speed| / 15)² capped at 1. For example, speed 7.5 gives 0.25 and any speed
        // of 15 or more gives 1.
        val sign = Math.signum(landscape().context.windSpeed())
        val abs = Math.abs(landscape().context.windSpeed())
        val rawStrength = Math.max(0.6125f * (abs * abs) / 137.8125f, 0f)
        val strength = Math.min(rawStrength, 1f)

        val state: SpineAnimationState = tree.getSpineObject().state
        val treeTrack = state.getCurrent(1)
        // Nothing happens until tree.show has put idle_storm on track 1. Its alpha becomes minus
        // the wind sign times strength, for example -0.25 for a wind of +7.5.
        if (treeTrack != null) {
            treeTrack.alpha = -sign * strength
            val windState = treeWindSpine?.state
            if (windState != null) {
                // Positive wind gives the wind actor direction 1, zero or negative wind gives 2.
                treeWind.direction = if (sign > 0.0f) 1 else 2
                var entry: SpineTrackEntry? = windState.getCurrent(0)
                val season = landscape().context.state.season.id()
                // Winter, spring and autumn each switch tiers at strength 0.2, 0.333 and 0.666;
                // autumn at 0.25, for example, picks autumn_storm_leaf. Winter below 0.2 and any
                // other season give no animation.
                val animationName: String?
                when (season) {
                    "winter" ->
                        if (strength < 0.2f) {
                            animationName = null
                        } else if (strength < 0.333f) {
                            animationName = "winter_storm_snow"
                        } else if (strength < 0.666f) {
                            animationName = "winter_storm_snow2"
                        } else {
                            animationName = "winter_storm_snow3"
                        }

                    "spring" ->
                        if (strength < 0.2f) {
                            animationName = "calm_spring"
                        } else if (strength < 0.333f) {
                            animationName = "spring_storm_flower"
                        } else if (strength < 0.666f) {
                            animationName = "spring_storm_flower2"
                        } else {
                            animationName = "spring_storm_flower3"
                        }

                    "autumn" ->
                        if (strength < 0.2f) {
                            animationName = "calm_autumn"
                        } else if (strength < 0.333f) {
                            animationName = "autumn_storm_leaf"
                        } else if (strength < 0.666f) {
                            animationName = "autumn_storm_leaf2"
                        } else {
                            animationName = "autumn_storm_leaf3"
                        }

                    else ->
                        animationName = null
                }

                // With no animation, the current entry only stops looping. A new name starts a
                // looping animation and is remembered, while the same name leaves the running
                // entry alone.
                if (animationName == null) {
                    entry?.loop = false
                } else if (currentWeatherAnimation != animationName) {
                    currentWeatherAnimation = animationName
                    entry = treeWind.playAnimation(0, currentWeatherAnimation, true)
                }

                // Below strength 0.2 the entry plays at time scale 1; from 0.2 up it is 0.35 plus
                // 1.2 times MathUtil.normalize(strength, 0.2f, 1f).
                if (entry != null) {
                    entry.timeScale = if (strength < 0.2f) 1f else MathUtil.normalize(strength, 0.2f, 1f) * 1.2f + 0.35f
                }
            }
        }
    }

    /**
     * Ignores its argument and reads the current precipitation: rain starts the rain ambience
     * unless it is already playing, and any other weather stops it.
     */
    private fun onWeatherChange(value: Any?) {
        if (landscapeModel().momentModel().weather().current.precipitation.isRain()) {
            if (!ambience().isPlaying("rain")) {
                ambience().play(AmbientSounds.Sound("rain", null), 8000)
            }
            return
        }
        ambience().stop("rain")
    }

    /**
     * Acts only on an undisposed Actor with a non-null spine; once the spine is removed, the actor
     * gets an empty DisplayObject as content.
     */
    private fun detachSpine(child: DisplayObject?, spineObject: SpineObject?) {
        val actor = child as? Actor
        if (actor != null &&
            !actor.isDisposed &&
            spineObject != null
        ) {
            actor.removeChild(spineObject)
            actor.content = DisplayObject()
        }
    }

    /**
     * Waits for both cats and stops both, but runs a fight script only on the first cat, from the
     * centre of its visible range with a random facing.
     */
    private fun startCatFight(flags: UInt) {
        cat.loadThen {
            cat2.loadThen {
                cat.stop()
                cat2.stop()
                cat.setLane(VillageTrack.Line.ABOVE_ROAD)
                cat.direction = if (Random.nextBoolean()) 1 else 2
                cat.worldX = cat.visibleRange().center()
                val script = CatScript(cat)
                script.setFight()
                script.setFlags(flags)
                cat.runScript(script)
            }
        }
    }

    /**
     * Puts the cat on the bench lane facing direction 2 with a bench script, then has grandma join
     * it with the same flags.
     */
    private fun startClew(flags: UInt) {
        grandma.loadThen {
            cat.loadThen {
                grandma.stop()
                cat.stop()
                cat.direction = 2
                cat.setLane(VillageTrack.Line.BENCH)
                val script = CatScript(cat)
                script.setFlags(flags)
                script.setBench()
                cat.runScript(script)
                grandma.joinCatOnBench(flags)
            }
        }
    }

    /**
     * Grandma owns the interaction. Flags of exactly 1 drop grandma and the cat straight into it.
     * Otherwise the cat is first checked for cat_play_grandma; if it is not in it, its script is
     * cancelled and it approaches from the tree lane. The check then throws at once if that did
     * not put it in the interaction. Grandma's side starts in every case.
     */
    private fun startGrandmaCatPlay(flags: UInt) {
        grandma.loadThen {
            cat.loadThen {
                grandma.stop()
                cat.stop()
                val interaction = GrandmaCatInteraction(grandma, cat)
                grandma.setInteraction(interaction.name())
                grandma.attachInteraction(interaction)
                if (flags == 1u) {
                    grandma.appear()
                    grandma.resetPose()
                    cat.appear()
                    val script = CatScript()
                    script.setInteractionName(interaction.name())
                    script.setFlags(flags)
                    val step = InteractionStep(interaction.CatSide())
                    step.setFlags(flags)
                    script.add(step)
                    cat.runScript(script)
                } else if (!cat.isInInteraction("cat_play_grandma")) {
                    cat.script?.cancel()
                    cat.resumeIdle()
                    cat.direction = 2
                    cat.setLane(VillageTrack.Line.TREE)
                    val script = CatScript(cat)
                    script.approach()
                    cat.runScript(script)
                    check(cat.isInInteraction("cat_play_grandma")) { "cat is not allowed to play" }
                }
                val grandmaStep = HumanInteractionStep(interaction.GrandmaSide())
                grandmaStep.setInteractionName(interaction.name())
                grandmaStep.setFlags(flags)
                grandma.startChore(grandmaStep)
            }
        }
    }

    /**
     * Unlike the other helpers this neither waits for loading nor stops the cat first; it plays a
     * behaviour step built from CatRoof.Plan.
     */
    private fun startCatRoof(flags: UInt) {
        val script = CatScript(cat)
        script.setFlags(flags)

        val catchBirdAction = BehaviourStep(CatRoof.Plan())
        catchBirdAction.setFlags(flags)
        script.add(catchBirdAction)

        cat.playScript(script)
    }

    /**
     * Grandpa owns the interaction after prepare. With flag bit 1 the dog appears standing, enters
     * the dog side at once, then runs the checking step and resumes idle. Without the bit it
     * stands on the interaction's lane facing opposite the interaction direction and approaches.
     * Finishing outside the interaction then throws.
     */
    private fun startSausage(flags: UInt) {
        grandpa.loadThen {
            dog.loadThen {
                val interactionName = "dog_eats_sausage"
                grandpa.stop()
                dog.stop()
                dog.setLane(VillageTrack.Line.ABOVE_ROAD)
                val interaction = SausageInteraction(grandpa, dog)
                interaction.prepare()
                grandpa.setInteraction(interactionName)
                grandpa.attachInteraction(interaction)
                if ((flags and 1u) != 0u) {
                    dog.setPose(Pose.STAND)
                    dog.setInteraction(interactionName)
                    dog.appear()
                    val script = DogScript()
                    script.add(InteractionStep(interaction.DogSide()))
                    script.addThen(DogInteractionStep(flags, this, interactionName)) { dog.resumeIdle() }
                    dog.runScript(script)
                } else {
                    dog.setPose(Pose.STAND)
                    dog.direction = Direction.opposite(interaction.direction())
                    dog.setLane(interaction.dogLine())
                    val script = DogScript(dog)
                    script.approach()
                    script.onFinish { check(dog.isInInteraction(interactionName)) }
                    dog.runScript(script)
                }
                val grandpaScript = GrandpaScript()
                grandpaScript.setActor(grandpa)
                val step = HumanInteractionStep(interaction.GrandpaSide())
                step.setFlags(flags)
                grandpaScript.add(step)
                // Grandpa returns to idle when his script ends.
                grandpa.runScript(grandpaScript) { grandpa.resumeIdle() }
            }
        }
    }

    /**
     * Follows startSausage with SugarInteraction, except the dog's facing is set before branching
     * and the bit-1 path does not resume idle afterwards.
     */
    private fun startSugar(flags: UInt) {
        grandpa.loadThen {
            dog.loadThen {
                val interactionName = "dog_eats_sausage"
                grandpa.stop()
                dog.stop()
                dog.setLane(VillageTrack.Line.ABOVE_ROAD)
                val interaction = SugarInteraction(grandpa, dog)
                interaction.prepare()
                grandpa.setInteraction(interactionName)
                grandpa.attachInteraction(interaction)
                dog.direction = Direction.opposite(interaction.direction())
                if ((flags and 1u) != 0u) {
                    dog.appear()
                    dog.setInteraction(interactionName)
                    val script = DogScript()
                    script.add(InteractionStep(interaction.DogSide()))
                    script.add(DogInteractionStep(flags, this, interactionName))
                    dog.runScript(script)
                } else {
                    val script = DogScript(dog)
                    script.approach()
                    script.onFinish { check(dog.isInInteraction(interactionName)) }
                    dog.runScript(script)
                }
                val grandpaScript = GrandpaScript()
                grandpaScript.setActor(grandpa)
                val step = HumanInteractionStep(interaction.GrandpaSide())
                step.setFlags(flags)
                grandpaScript.add(step)
                grandpa.runScript(grandpaScript) { grandpa.resumeIdle() }
            }
        }
    }

    /**
     * With flag bit 1 the dog enters the dog side directly. Otherwise it faces the interaction
     * direction, 200 units past the meeting point, and sits when its script ends. For example,
     * meetX 300 and a sign of +1 give 500. The stick is thrown before grandpa's script starts.
     */
    private fun startDogPlay(flags: UInt) {
        grandpa.loadThen {
            dog.loadThen {
                val interactionName = "play_dog_stick"
                grandpa.stop()
                dog.stop()
                val line = VillageTrack.Line.ABOVE_ROAD
                dog.setLane(line)
                val interaction = StickInteraction(grandpa, dog)
                interaction.prepare()
                grandpa.setInteraction(interactionName)
                grandpa.attachInteraction(interaction)
                dog.direction = Direction.opposite(interaction.direction())
                if ((flags and 1u) != 0u) {
                    dog.setInteraction(interactionName)
                    dog.appear()
                    val script = DogScript()
                    script.setFlags(flags)
                    script.add(InteractionStep(interaction.DogSide()))
                    script.add(DogInteractionStep(flags, this, interactionName))
                    dog.runScript(script)
                } else {
                    dog.setLane(line)
                    dog.direction = interaction.direction()
                    dog.worldX = interaction.meetX() + Direction.sign(interaction.direction()) * 200f
                    val script = DogScript(dog)
                    script.setFinalPose(Pose.SIT)
                    script.onFinish { check(dog.isInInteraction(interactionName)) }
                    dog.runScript(script)
                }
                interaction.throwStick()
                val grandpaScript = GrandpaScript()
                grandpaScript.setActor(grandpa)
                val step = HumanInteractionStep(interaction.GrandpaSide())
                step.setFlags(flags)
                grandpaScript.add(step)
                grandpa.runScript(grandpaScript) { grandpa.resumeIdle() }
            }
        }
    }

    /**
     * Waits for the tree, grandpa and grandma in that nesting order, then runs both sides of one
     * swing interaction as synchronized steps, with grandpa owning the interaction.
     */
    fun startSwings(flags: UInt = 0u) {
        tree.loadThen {
            grandpa.loadThen {
                grandma.loadThen {
                    grandpa.stop()
                    grandma.stop()
                    val interaction = SwingInteraction(grandpa, grandma)
                    grandpa.setInteraction(interaction.name())
                    grandpa.attachInteraction(interaction)
                    val grandmaScript = GrandmaScript()
                    grandmaScript.setActor(grandma)
                    val grandmaStep = HumanInteractionStep(interaction.GrandmaSide())
                    grandmaStep.setInteractionName(interaction.name())
                    grandmaStep.setFlags(flags)
                    grandmaStep.setSynchronized(true)
                    grandmaScript.add(grandmaStep)
                    grandma.runScript(grandmaScript)
                    val grandpaScript = GrandpaScript()
                    grandpaScript.setActor(grandpa)
                    val grandpaStep = HumanInteractionStep(interaction.GrandpaSide())
                    grandpaStep.setInteractionName(interaction.name())
                    grandpaStep.setFlags(flags)
                    grandpaStep.setSynchronized(true)
                    grandpaScript.addHumanStep(grandpaStep)
                    grandpa.runScript(grandpaScript)
                }
            }
        }
    }

    /**
     * After both humans load, grandpa owns the prepared interaction. Grandma's synchronized side
     * runs as a chore, and grandpa's runs in a GrandpaScript; startSnowball has the same shape.
     */
    fun startPhoto(flags: UInt = 0u) {
        grandpa.loadThen {
            grandma.loadThen {
                grandpa.stop()
                grandma.stop()
                val interaction = PhotoInteraction(grandpa, grandma)
                interaction.prepare()
                grandpa.setInteraction(interaction.name())
                grandpa.attachInteraction(interaction)
                val grandmaStep = HumanInteractionStep(interaction.GrandmaSide())
                grandmaStep.setInteractionName(interaction.name())
                grandmaStep.setFlags(flags)
                grandmaStep.setSynchronized(true)
                grandma.startChore(grandmaStep)
                val grandpaScript = GrandpaScript()
                grandpaScript.setActor(grandpa)
                val grandpaStep = HumanInteractionStep(interaction.GrandpaSide())
                grandpaStep.setInteractionName(interaction.name())
                grandpaStep.setFlags(flags)
                grandpaStep.setSynchronized(true)
                grandpaScript.add(grandpaStep)
                grandpa.runScript(grandpaScript)
            }
        }
    }

    fun startSnowball(flags: UInt = 0u) {
        grandpa.loadThen {
            grandma.loadThen {
                grandpa.stop()
                grandma.stop()
                val interaction = SnowballInteraction(grandpa, grandma)
                interaction.prepare()
                grandpa.setInteraction(interaction.name())
                grandpa.attachInteraction(interaction)
                val grandmaStep = HumanInteractionStep(interaction.GrandmaSide())
                grandmaStep.setInteractionName(interaction.name())
                grandmaStep.setFlags(flags)
                grandmaStep.setSynchronized(true)
                grandma.startChore(grandmaStep)
                val grandpaScript = GrandpaScript()
                grandpaScript.setActor(grandpa)
                val grandpaStep = HumanInteractionStep(interaction.GrandpaSide())
                grandpaStep.setInteractionName(interaction.name())
                grandpaStep.setFlags(flags)
                grandpaStep.setSynchronized(true)
                grandpaScript.add(grandpaStep)
                grandpa.runScript(grandpaScript)
            }
        }
    }

    /**
     * Same shape as startSnowball, except grandpa's step is added with addHumanStep.
     */
    fun startPattyCake(flags: UInt = 0u) {
        grandpa.loadThen {
            grandma.loadThen {
                grandpa.stop()
                grandma.stop()
                val interaction = PattyCakeInteraction(grandpa, grandma)
                interaction.prepare()
                grandpa.setInteraction(interaction.name())
                grandpa.attachInteraction(interaction)
                val grandmaStep = HumanInteractionStep(interaction.GrandmaSide())
                grandmaStep.setInteractionName(interaction.name())
                grandmaStep.setFlags(flags)
                grandmaStep.setSynchronized(true)
                grandma.startChore(grandmaStep)
                val grandpaScript = GrandpaScript()
                grandpaScript.setActor(grandpa)
                val grandpaStep = HumanInteractionStep(interaction.GrandpaSide())
                grandpaStep.setInteractionName(interaction.name())
                grandpaStep.setFlags(flags)
                grandpaStep.setSynchronized(true)
                grandpaScript.addHumanStep(grandpaStep)
                grandpa.runScript(grandpaScript)
            }
        }
    }

    private fun spawnBird() {
        val bird = Bird(birdPool)
        container().addChild(bird)
        bird.playScript(BirdScript())
    }

    /**
     * True when the moment time is at most 259200000 past the stored snowman_build_timestamp
     * setting; doLoad and doAfterAttach both consult it.
     */
    private fun isSnowmanRecent(): Boolean {
        return landscapeModel().momentModel().moment.time() - landscape()
            .settings().getTimestamp("snowman_build_timestamp") <= 259200000L
    }

    private fun onLandscapeContextChange(e: DeltaEvent?) {
        // The event must be a non-null `DeltaEvent` carrying a `LandscapeContextDelta`, otherwise
        // this throws. The flock reacts only to full or location changes.
        val delta = e!!.delta as LandscapeContextDelta
        if (!delta.all && !delta.locationChanged) {
            return
        }
        chickenFlock.onContextChange()
    }

    /**
     * Loads the stork controller, the humans, the flock and the animals as one started
     * CompoundTask. It reads the lateinit actors, so createActors must have run first. A temporary
     * butterfly is loaded as part of the task and disposed in its load callback.
     */
    fun loadActors(): Task {
        val result = CompoundTask()
        result.addOrNot(storkController.load())
        result.addOrNot(grandpa.load())
        result.addOrNot(grandma.load())
        result.addOrNot(chickenFlock.load())
        result.addOrNot(cat.load())
        result.addOrNot(dog.load())
        result.addOrNot(cow.load())
        result.addOrNot(horse.load())
        result.addOrNot(ufo.load())
        val butterfly = Insect(insectPool, Insect.Type.BUTTERFLY)
        result.addOrNot(butterfly.loadThen { butterfly.dispose() })
        result.start()
        return result
    }

    /**
     * Does nothing when the trace state already matches visible. Showing creates an opaque
     * TracePath of line width 2 named after the actor and stores it on the actor; hiding removes
     * it from the container and clears the field.
     */
    fun setTraceVisible(actor: SpineActor, visible: Boolean) {
        if ((actor.trace != null) == visible) {
            return
        } else if (visible) {
            val trace = TracePath(landscape().projector, container())
            // Red 0, green 1 and blue 0.2, packed as red << 16 | green << 8 | blue.
            trace.color = 0x00FF33
            trace.alpha = 1.0f
            trace.setLineWidth(2.0f)
            trace.name = actor.name + "_trace"
            container().addChild(trace)
            actor.trace = trace
        } else {
            // The first check already ensured a trace exists on this path, so checkNotNull holds.
            container().removeChild(checkNotNull(actor.trace))
            actor.trace = null
        }
    }

    /**
     * Step that ends with a check that the dog is still in the named interaction.
     */
    private class DogInteractionStep(
        flags: UInt,
        private val arena: VillageArena,
        private val interactionName: String
    ) : ActionScript() {
        init {
            setFlags(flags)
            onFinish { check(arena.dog.isInInteraction(interactionName)) }
        }
    }

    companion object {
        /**
         * Shared by every arena instance; doAfterAttach reads it to create the snowman even when
         * none was built recently.
         */
        private var snowmanForced = false
        /**
         * Minimum pause before doAppear resets actors: 5000 in debug, 300000 otherwise, compared
         * with the difference from Clock.now().
         */
        private val appearDelay = if (Env.isDebug) 5000L else 300000L

        fun setSnowmanForced(value: Boolean) {
            snowmanForced = value
        }
    }

    /**
     * Forwards each pause flag to onActorsPausedChange.
     */
    private class IgnoreActorsRelay(private val receiver: VillageArena) : (Boolean) -> Unit {
        override fun invoke(value: Boolean) {
            receiver.onActorsPausedChange(value)
        }
    }

    /**
     * Forwards each event to onWindChange.
     */
    private class SkyChangeRelay(private val receiver: VillageArena) : (DeltaEvent) -> Unit {
        override fun invoke(event: DeltaEvent) {
            receiver.onWindChange(event)
        }
    }

    /**
     * Forwards each weather value to onWeatherChange.
     */
    private class WeatherChangeListener(private val receiver: VillageArena) : (Any?) -> Unit {
        override fun invoke(value: Any?) {
            receiver.onWeatherChange(value)
        }
    }

    private class IgnoreActorsListener(private val receiver: VillageArena) : (Boolean) -> Unit {
        override fun invoke(value: Boolean) {
            receiver.onActorsPausedChange(value)
        }
    }

    private class SkyChangeListener(private val receiver: VillageArena) : (DeltaEvent) -> Unit {
        override fun invoke(event: DeltaEvent) {
            receiver.onWindChange(event)
        }
    }

    /**
     * Forwards each event to onLandscapeContextChange, which requires a LandscapeContextDelta.
     */
    private class LandscapeContextRelay(private val receiver: VillageArena) : (DeltaEvent) -> Unit {
        override fun invoke(event: DeltaEvent) {
            receiver.onLandscapeContextChange(event)
        }
    }

    private class LandscapeContextListener(private val receiver: VillageArena) : (DeltaEvent) -> Unit {
        override fun invoke(event: DeltaEvent) {
            receiver.onLandscapeContextChange(event)
        }
    }

    // Finishes as soon as grandpa is no longer running the given key.
    private class ConditionTask(
        index: Int,
        private val arena: VillageArena,
        private val key: String
    ) : Task() {
        init {
            setIndex(index)
        }

        override fun doUpdate() {
            val grandpa = arena.grandpa
            if (!grandpa.isRunning(key)) {
                finish()
            }
        }

        /**
         * Finishing also disposes the fence actor when one is set.
         */
        override fun doFinish() {
            arena.fenceActor?.dispose()
        }
    }

    /**
     * Same polling and fence disposal as ConditionTask.
     */
    private class ConditionTaskB(
        index: Int,
        private val arena: VillageArena,
        private val key: String
    ) : Task() {
        init {
            setIndex(index)
        }

        override fun doUpdate() {
            val grandpa = arena.grandpa
            if (!grandpa.isRunning(key)) {
                finish()
            }
        }

        override fun doFinish() {
            arena.fenceActor?.dispose()
        }
    }

    /**
     * Same polling and fence disposal as ConditionTask.
     */
    private class ConditionTaskC(
        index: Int,
        private val arena: VillageArena,
        private val key: String
    ) : Task() {
        init {
            setIndex(index)
        }

        override fun doUpdate() {
            val grandpa = arena.grandpa
            if (!grandpa.isRunning(key)) {
                finish()
            }
        }

        override fun doFinish() {
            arena.fenceActor?.dispose()
        }
    }
}
