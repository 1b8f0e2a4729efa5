// Engine stand-in: time helpers; 0 is the unset time.
package timeutil

object TimeUtil {
    fun isUnset(time: Long) = time == 0L
}
