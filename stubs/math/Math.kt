// Engine stand-in: colour tints and easing.
package math

class ColorTint(r: Float, g: Float, b: Float, a: Float) {
    val values = floatArrayOf(r, g, b, a)
}

object Easing {
    /** 0 before [from], 1 after [to], smooth between. */
    fun step(from: Float, to: Float, x: Float): Float {
        val t = ((x - from) / (to - from)).coerceIn(0f, 1f)
        return t * t * (3 - 2 * t)
    }
}
