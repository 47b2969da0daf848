package welderex.hub

/**
 * Reads the school lexicon (base.school): its entry "schools" holds one school a line as
 * "province\tcity\tdistrict\tschool".
 */
object SchoolLexiconQueries {

    private const val SCHOOLS_KEY = "schools"

    /** Every line of the lexicon split into its four fields; empty without a lexicon. */
    fun readRows(lexicon: LexiconDict?): List<List<String>> {
        val text = lexicon?.getBytes(SCHOOLS_KEY)?.toString(Charsets.UTF_8) ?: return emptyList()
        return text.lineSequence()
            .map { line -> line.split('\t').map { it.trim() } }
            .filter { it.size >= 4 && it[3].isNotEmpty() }
            .toList()
    }

    /** The schools of [city] and [district]; an empty or null one matches every value. */
    fun findSchools(lexicon: LexiconDict?, city: String?, district: String?): List<String>? =
        readRows(lexicon)
            .filter { (city.isNullOrEmpty() || it[1] == city) && (district.isNullOrEmpty() || it[2] == district) }
            .map { it[3] }
            .distinct()
}
