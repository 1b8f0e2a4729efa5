// Engine stand-in: colour transforms, 4 multipliers (r, g, b, a) then 4 offsets.
package color

fun createColorTransform(multiplier: Float) = floatArrayOf(multiplier, multiplier, multiplier, 1f, 0f, 0f, 0f, 0f)
