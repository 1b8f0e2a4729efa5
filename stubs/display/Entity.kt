// Engine stand-in: a thing of the scene that can be placed at a spot of its location.
package display

import geom.Point
import yo.lib.mp.gl.landscape.context.Spots

interface Entity {
    fun getLocation(): Spots

    fun placeAt(position: Point)
}
