// Engine stand-in: colour transform helpers, the light model and the camera. Nothing is drawn:
// the light model lights everything as by full day.
package graphics

import math.ColorTint
import spineactor.SpineActor
import kotlin.math.PI
import kotlin.math.cos

object ColorTransforms {
    fun copy(transform: FloatArray) = transform.copyOf()

    /** Blends the colour towards the tint by the tint's alpha. */
    fun tint(transform: FloatArray, tint: ColorTint): FloatArray {
        val result = transform.copyOf()
        for (i in 0..2) result[i] += (tint.values[i] - result[i]) * tint.values[3]
        return result
    }
}

object Interpolator {
    /** Swings between 1 - depth and 1, once every [period] seconds. */
    fun pulse(time: Float, period: Float, depth: Float) = 1 - depth * (0.5f + 0.5f * cos(2 * PI.toFloat() * time / period))
}

class LightModel {
    fun applyLight(transform: FloatArray, distanceMeters: Float, layer: String) {
        for (i in 0..3) transform[i] = 1f
    }
}

class Camera(private val actor: SpineActor) {
    fun getDistanceMeters() = -actor.worldZ / 100f
}
