package welderex.hub

/** A matched word's range in a text: [start] inclusive, [end] exclusive. */
data class Span(val start: Int, val end: Int)
