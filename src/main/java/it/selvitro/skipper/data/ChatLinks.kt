package it.selvitro.skipper.data

/**
 * Finds hyperlinks in chat message text.
 */
object ChatLinks {

    data class Match(val start: Int, val end: Int, val url: String)

    // Trailing characters that are usually sentence punctuation, not part of the
    // URL — but only when unbalanced, so "(page)" / "[ok]" survive.
    private const val TRAILING = ".,;:!?'\"’…"

    /** Optional handler for opening a URL in the app. */
    @Volatile
    var openInApp: ((String) -> Unit)? = null

    /** An http(s):// scheme or a leading "www.". */
    private val pattern = Regex(
        // Reject matches preceded by a word char, '@', or '.'.
        """(?<![\w@.])(?:https?://|www\.)[^\s<>"«»“”]+""",
        RegexOption.IGNORE_CASE,
    )

    fun find(text: String): List<Match> = pattern.findAll(text).mapNotNull { m ->
        val first = m.range.first
        // Exclusive end of the kept URL.
        var endEx = m.range.last + 1
        while (endEx > first) {
            val c = text[endEx - 1]
            val cand = text.substring(first, endEx)
            val closingUnbalanced = (c == ')' && !cand.contains('(')) ||
                (c == ']' && !cand.contains('['))
            if (c in TRAILING || closingUnbalanced) endEx-- else break
        }

        var url = text.substring(first, endEx)
        if (url.startsWith("www.", ignoreCase = true)) url = "https://$url"

        // Must have a host. Take only the authority (text after the scheme,
        // before any path/query/fragment).
        val host = url.substringAfter("://", "").substringBefore('/')
            .substringBefore('?').substringBefore('#')
        // A candidate trimmed down to "www" gets no scheme, so its host is empty and it is dropped
        // here.
        if (host.isEmpty()) return@mapNotNull null

        // A bare "www" host is not a real site.
        if (host.equals("www", ignoreCase = true)) return@mapNotNull null

        Match(first, endEx, url)
    }.toList()
}
