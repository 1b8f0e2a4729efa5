// Engine stand-in: random helpers and ranges.
package util

import kotlin.random.Random

class Range(var start: Float, var end: Float) {
    fun grow(amount: Float) {
        start -= amount
        end += amount
    }

    fun center() = (start + end) / 2
}

object RandomUtil {
    fun range(from: Float, to: Float) = from + Random.nextFloat() * (to - from)

    fun inRange(range: Range) = range(range.start, range.end)

    fun <T> pick(items: Array<T>) = items.random()
}

class WeightedChoice<T>(private val choices: Array<Pair<Float, T>>) {
    fun pick(): T {
        var r = Random.nextFloat() * choices.sumOf { it.first.toDouble() }.toFloat()
        for ((weight, value) in choices) {
            r -= weight
            if (r < 0) return value
        }
        return choices.last().second
    }
}
