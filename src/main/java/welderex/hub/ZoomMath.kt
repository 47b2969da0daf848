/*
 * Int helpers over Kotlin's coerceIn, max and min; clamp throws when min exceeds max.
 */
package welderex.hub

internal object ZoomMath {
    fun clamp(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)

    fun max(a: Int, b: Int): Int = kotlin.math.max(a, b)

    fun min(a: Int, b: Int): Int = kotlin.math.min(a, b)
}
