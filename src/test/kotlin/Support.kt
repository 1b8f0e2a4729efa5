import base.Clock
import base.Env
import host.Host
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** The lines printed while [block] runs. */
fun printed(block: () -> Unit): List<String> {
    val buffer = ByteArrayOutputStream()
    val out = System.out
    System.setOut(PrintStream(buffer, true))
    try {
        block()
    } finally {
        System.setOut(out)
    }
    return buffer.toString().lines()
}

/** A host started as the README starts it, with the engine flags reset first. */
fun host(vararg args: String): Host {
    Env.isRecordingMode = false
    Env.isScreenshotMode = false
    Env.isDebug = false
    Env.actorsPaused().dispatch(false)
    Clock.time = 1_800_000_000_000L
    app.village.VillageArena.setSnowmanForced(false)
    return Host(args.toList())
}

fun Host.lines(vararg input: String) = printed { input.forEach(::run) }

/** The animations started on [actor]'s track 0, in order. */
fun List<String>.anims(actor: String) = filter { it.startsWith("anim $actor 0 ") }.map { it.removePrefix("anim $actor 0 ") }
