// Engine stand-in: the engine's 2D point.
package geom

class Point(var x: Float, var y: Float) {
    constructor(p: Point) : this(p.x, p.y)
    constructor(v: Float) : this(v, v)
}
