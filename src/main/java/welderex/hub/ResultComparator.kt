package welderex.hub

import java.util.Comparator

/** Word position order-maintaining span comparator, based on the span end position */
class ResultComparator: Comparator<Span> {
    /**
     * Spans with equal ends compare as equal; start is ignored.
     */
    override fun compare(first: Span, second: Span): Int {
        return compareValues(first.end, second.end)
    }
}
