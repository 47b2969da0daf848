package welderex.hub

import java.util.Locale

/**
 *  Finds where words of a list of groups occur in a text, one word per group and in group order.
 *
 *  The text is split into words (letters, digits, underscores and combining marks, keeping inner
 *  apostrophes that are followed by a letter or digit), each lowercased with [Locale.ROOT].
 *  Group words are lowercased the same way.
 *
 *  With a single group, every word of the text that belongs to it is returned. With more groups,
 *  the matches with the fewest other words in between are kept, and the spans of their words are
 *  returned once each, sorted by end position.
 */

class WordGroupMatcher private constructor(private val groups: List<Set<String>>) {

    companion object Builder {

        /** A simple word representation consisting of the normalized text plus the start and end index */
        private data class Word(val start: Int, val end: Int, val normalized: String)

        private fun tokenize(text: CharSequence): List<Word> {
            val result = mutableListOf<Word>()
            var i = 0
            while (i < text.length) {
                val cp = Character.codePointAt(text, i)
                if (isWordChar(cp)) {
                    var j = i + Character.charCount(cp)
                    while (j < text.length) {
                        val ncp = Character.codePointAt(text, j)
                        when {
                            isWordChar(ncp) -> j += Character.charCount(ncp)
                            // Keep internal single quotes/apostrophes when followed by letter/digit
                            (ncp == '\''.code || ncp == 0x2019) -> {
                                val k = j + 1
                                // Both apostrophe forms are one UTF-16 char, so k is the char
                                // after it; a trailing apostrophe is left out of the word.
                                if (k < text.length && Character.isLetterOrDigit(Character.codePointAt(text, k))) j = k else break
                            }
                            else -> break
                        }
                    }
                    val word = text.subSequence(i, j).toString()
                    val norm = word.lowercase(Locale.ROOT)
                    result.add(Word(i, j, norm))
                    i = j
                } else {
                    i += Character.charCount(cp)
                }
            }
            return result
        }

        private fun isWordChar(cp: Int): Boolean {
            return Character.isLetterOrDigit(cp) || cp == '_'.code || Character.getType(cp) == Character.NON_SPACING_MARK.toInt() || Character.getType(cp) == Character.COMBINING_SPACING_MARK.toInt()
        }

        fun build(groups: List<List<String>>): WordGroupMatcher {
            // Duplicates in a group collapse; an empty group never matches, so every search then
            // returns nothing.
            val sets = groups.map { g -> g.map { it.lowercase(Locale.ROOT) }.toSet() }
            return WordGroupMatcher(sets)
        }
    }

    fun findMatches(displayText: CharSequence): List<Span> {
        if (groups.isEmpty() || displayText.isEmpty())
            return emptyList()

        // Split source text into source words
        val sourceWords = tokenize(displayText)
        
        // It's impossible to find a matching set, so we return an empty set
        if (groups.size > sourceWords.size)
            // Each group needs its own word, so more groups than words can never match.
            return emptyList()

        // Simpler approach for a single group
        if (groups.size == 1)
            return sourceWords.filter { groups[0].contains(it.normalized) }.map { Span(it.start, it.end) }

        // Dynamic matching solution
        val resultPositionSets = Array(groups.size) { IntArray(it + 1) { -1 } }
        // resultPositionSets[j] holds the latest chain of positions for groups 0..j, with -1 until
        // one exists.
        var resultSetsCost = Int.MAX_VALUE
        val foundPositions = mutableListOf<IntArray>()
        // Groups are visited from last to first for each word, so group j extends only a chain
        // built from earlier words; going forwards, one word matching groups j-1 and j would fill
        // both.
        for (i in sourceWords.indices) {
            // i is the position index of the currently checked word in source words
            for (j in groups.indices.reversed()) {
                // j is the group index for the currently checked group
                if (groups[j].contains(sourceWords[i].normalized) && (j <= 0 || resultPositionSets[j - 1][0] >= 0)) {
                    // Extend the latest positions found for groups 0..(j-1) with this word as group j
                    if (j > 0)
                        // Takes all j entries of the chain ending at group j-1.
                        resultPositionSets[j - 1].copyInto(resultPositionSets[j], endIndex = j)
                    // resultPositionSet[j] is changed. Check if it's the full word set
                    resultPositionSets[j][j] = i
                    if (j == groups.lastIndex) {
                        // Counts words inside the chain that belong to no group: with three groups
                        // at word positions 4, 6 and 8, the cost is 8 - 4 - 2 = 2.
                        val setCost = i - resultPositionSets[j][0] - j
                        // A cheaper chain drops all earlier ones, while chains of equal cost are
                        // all kept.
                        if (setCost < resultSetsCost) {
                            foundPositions.clear()
                            resultSetsCost = setCost
                        }
                        if (setCost == resultSetsCost)
                            // Copied because resultPositionSets[j] is overwritten when later words
                            // match.
                            foundPositions.add(resultPositionSets[j].copyOf())
                    }
                }
            }
        }

        // Generate result spans for each found position set
        return foundPositions.flatMap { set -> set.map{ Span(sourceWords[it].start, sourceWords[it].end) } }.distinct().sortedWith(ResultComparator())
    }
}
