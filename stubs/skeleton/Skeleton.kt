// Engine stand-in: skeleton data. With no data loaded, an animation is known by its name.
package skeleton

class AnimationData(private val name: String) {
    fun getAnimation(): Any = name
}

class SpineData {
    fun findAnimation(name: String): Any = name
}
