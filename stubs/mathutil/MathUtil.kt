// Engine stand-in: math helpers.
package mathutil

object MathUtil {
    fun normalize(value: Float, from: Float, to: Float) = (value - from) / (to - from)
}
