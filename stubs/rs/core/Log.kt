// Engine stand-in: the engine's log, printed as a "log" line.
package rs.core

fun log(s: String) = println("log $s")
