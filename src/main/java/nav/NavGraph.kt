/*
 * Nodes are kept by index; setNodes replaces the whole list.
 */
package nav

import geom.Point

class NavNode(private val position: Point) {
    fun position() = position
}

class NavGraph {
    private val nodes = mutableListOf<NavNode>()

    fun node(index: Int) = nodes[index]

    fun setNodes(value: List<NavNode>) {
        nodes.clear()
        nodes.addAll(value)
    }
}
