/*
 * Finds points in a binary image whose dark and light runs match the 1:1:3:1:1 ratio, groups them,
 * and ranks the groups by closeness to a target point. findAlignment scans rows with the run
 * counting and center checks it inherits from ZXing's FinderPatternFinder, which collect confirmed
 * centers in possibleCenters. Nearby centers of similar module size are merged into clusters.
 * Clusters of more than three points are split greedily into triples shaped like an isosceles
 * right triangle, and any leftovers stay single. Each group becomes an AlignmentCandidate, and the
 * list is sorted by distance to the target and wrapped in a FinderResult.
 */
package welderex.hub

import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.detector.FinderPatternFinder
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

class AlignmentFinder2(image: BitMatrix) : FinderPatternFinder(image) {

    /**
     * Returns null for an empty image or when the scan confirms no center; otherwise every group
     * is returned, nearest first.
     */
    fun findAlignment(targetX: Float, targetY: Float): FinderResult? {
        val image = image
        val height = image.height
        val width = image.width
        if (height <= 0 || width <= 0) {
            return null
        }
        // Only every iSkip-th row is scanned, with at least 3 rows between scans; for a height of
        // 1000, 3000 / 388 gives 7.
        var iSkip = 3.coerceAtLeast(height * 3 / 388)

        val stateCount = IntArray(5)
        var i = iSkip - 1
        while (i < height) {
            clearCounts(stateCount)
            var j = 0
            // Index into stateCount: even states are dark runs, odd states are light runs
            var currentState = 0
            while (j < width) {
                if (image[j, i]) {
                    // A dark pixel that follows a light run starts the next dark run.
                    if (currentState and 1 == 1) currentState++
                    stateCount[currentState]++
                } else {
                    if (currentState and 1 == 0) {
                        // A light pixel after the fifth run ends the pattern, so its run ratios
                        // are tested here.
                        if (currentState == 4) {
                            if (FinderPatternFinder.foundPatternCross(stateCount)) {
                                if (handlePossibleCenter(stateCount, i, j)) {
                                    // Once a center is confirmed, rows are scanned every 2 for the
                                    // rest of the image.
                                    iSkip = 2
                                    clearCounts(stateCount)
                                    currentState = 0
                                    // The light pixel that ended the pattern is consumed, and
                                    // counting restarts from an empty state.
                                    j++
                                    continue
                                }
                            }
                            // On a failed check, the window slides forward so the last three runs
                            // become the first three, and counting resumes in the light run at
                            // state 3.
                            shiftCounts2(stateCount)
                            currentState = 3
                        } else {
                            stateCount[++currentState]++
                        }
                    } else {
                        stateCount[currentState]++
                    }
                }
                j++
            }
            i += iSkip
        }

        // Centers accumulate in the inherited possibleCenters list through handlePossibleCenter
        // during the scan.
        val candidates = possibleCenters
        if (candidates.isEmpty()) {
            return null
        }

        val aList = ArrayList<FloatArray>(candidates.size)
        for (c in candidates) {
            // Each point is packed as [x, y, moduleSize], and every helper below reads it by those
            // indexes.
            aList.add(floatArrayOf(c.x, c.y, c.estimatedModuleSize.toFloat()))
        }
        val groups = groupPoints(aList)
        val list = ArrayList<AlignmentCandidate>(groups.size)
        for (group in groups) {
            list.add(AlignmentCandidate(group))
        }
        // Sorting puts the group nearest to (targetX, targetY) first.
        list.sortWith(DistanceComparator(targetX, targetY))
        return FinderResult(list)
    }

    private fun groupPoints(list: List<FloatArray>): List<List<FloatArray>> {
        val clusters = mergeClusters(list, 40.0f)
        val result = mutableListOf<List<FloatArray>>()
        for (cluster in clusters) {
            // Clusters of three or fewer points are kept whole without a shape check.
            if (cluster.size <= 3) {
                result.add(cluster)
            } else {
                result.addAll(extractTriples(cluster))
            }
        }
        return result
    }

    /**
     * This is single-linkage merging. After each merge the scan restarts, so removeAt never shifts
     * an index still in use, and the loop ends because every pass either merges two clusters or
     * makes no change.
     */
    private fun mergeClusters(list: List<FloatArray>, maxDistance: Float): MutableList<MutableList<FloatArray>> {
        val clusters = list.map { mutableListOf(it) }.toMutableList()

        var merged: Boolean
        do {
            merged = false
            outer@ for (i in clusters.indices) {
                for (j in i + 1 until clusters.size) {
                    if (clustersOverlap(clusters[i], clusters[j], maxDistance)) {
                        clusters[i].addAll(clusters[j])
                        clusters.removeAt(j)
                        merged = true
                        break@outer
                    }
                }
            }
        } while (merged)
        return clusters
    }

    private fun clustersOverlap(first: List<FloatArray>, second: List<FloatArray>, maxDistance: Float): Boolean {
        for (a in first) {
            for (b in second) {
                // The radius scales with the larger module size. For sizes 2 and 3 it is 40 × 3 =
                // 120 px, and the sizes match because the difference of 1 is at most 1.5.
                val moduleSize = max(a[2], b[2])
                val dist = maxDistance * moduleSize
                val distSq = (a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1])
                if (distSq <= dist * dist && abs(a[2] - b[2]) <= max(a[2], b[2]) * 0.5f) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Each round searches every triple for the lowest error below 0.35, and ties keep the first
     * one found. FloatArray equality is by reference, so removeAll drops exactly the chosen
     * entries.
     */
    private fun extractTriples(list: List<FloatArray>): MutableList<List<FloatArray>> {
        val remaining = list.toMutableList()
        val result = mutableListOf<List<FloatArray>>()

        while (remaining.size >= 3) {
            var best: List<FloatArray>? = null
            var bestError = 0.35f

            for (i in 0..remaining.size - 3) {
                for (j in i + 1..remaining.size - 2) {
                    for (k in j + 1 until remaining.size) {
                        val error = triangleError(remaining[i], remaining[j], remaining[k])
                        if (error < bestError) {
                            best = listOf(remaining[i], remaining[j], remaining[k])
                            bestError = error
                        }
                    }
                }
            }

            if (best == null) break
            result.add(best)
            remaining.removeAll(best)
        }

        result.addAll(remaining.map { listOf(it) })
        return result
    }

    // Deviation of the three points from an isosceles right triangle
    private fun triangleError(a: FloatArray, b: FloatArray, c: FloatArray): Float {
        // Sorted sides give two legs and a hypotenuse. For sides 10, 12 and 15: expected = 11,
        // 2/11 ≈ 0.18 plus |15 − 15.56|/11 ≈ 0.05 gives ≈ 0.23.
        val sides = floatArrayOf(distance(a, b), distance(b, c), distance(c, a))
        sides.sort()
        val expected = (sides[0] + sides[1]) / 2.0f
        // Coincident points give no usable leg length, so they are ruled out.
        if (expected <= 0.0f) return Float.MAX_VALUE
        return abs(sides[0] - sides[1]) / expected + abs(sides[2] - 1.4142135f * expected) / expected
    }

    private fun distance(a: FloatArray, b: FloatArray): Float {
        return sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]))
    }

    private class DistanceComparator(private val targetX: Float, private val targetY: Float) : Comparator<AlignmentCandidate> {
        override fun compare(a: AlignmentCandidate, b: AlignmentCandidate): Int {
            // Squared distances keep the same order as true distances, so no sqrt is needed.
            val distA = (a.x - targetX) * (a.x - targetX) + (a.y - targetY) * (a.y - targetY)
            val distB = (b.x - targetX) * (b.x - targetX) + (b.y - targetY) * (b.y - targetY)
            return compareValues(distA, distB)
        }
    }
    companion object {
        private const val MERGE_DISTANCE = 40.0f
        private const val MAX_TRIANGLE_ERROR = 0.35f
        private const val SQRT_2 = 1.4142135f
        private const val MIN_GROUP_SIZE = 3
        private const val TOLERANCE_RATIO = 0.5f
    }
}
