// Engine stand-in: the engine's debug switch (the host's `debug` argument turns it on).
package debug

object DebugFlags {
    var isEnabled = false
}
