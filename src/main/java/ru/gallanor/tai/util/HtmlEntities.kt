package ru.gallanor.tai.util

/**
 * Decodes the HTML entities of plain text (named ones such as `&amp;` and numeric ones such as `&#39;` or
 * `&#x27;`); tags and unknown entities stay as they are.
 */
fun decodeHtmlEntities(text: String): String {
    if ('&' !in text) return text
    return HTML_ENTITY.replace(text) { match ->
        val name = match.groupValues[1]
        val code = when {
            name.startsWith("#x") || name.startsWith("#X") -> name.substring(2).toIntOrNull(16)
            name.startsWith("#") -> name.substring(1).toIntOrNull()
            else -> NAMED_ENTITIES[name]
        }
        code?.takeIf(Character::isValidCodePoint)?.let { String(Character.toChars(it)) } ?: match.value
    }
}

private val HTML_ENTITY = Regex("&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[a-zA-Z]{2,8});")

private val NAMED_ENTITIES = mapOf(
    "amp" to '&'.code, "lt" to '<'.code, "gt" to '>'.code, "quot" to '"'.code, "apos" to '\''.code,
    "nbsp" to 0xA0, "laquo" to 0xAB, "raquo" to 0xBB, "mdash" to 0x2014, "ndash" to 0x2013, "hellip" to 0x2026,
)
