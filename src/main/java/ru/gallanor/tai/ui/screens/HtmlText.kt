/*
 * Turns HTML strings into Compose text. A regex first splits out blockquote elements, then each
 * piece has its newlines and code/pre tags rewritten so the legacy HtmlCompat parser keeps them.
 * The Android spans it produces are mapped onto an AnnotatedString as styles and link annotations.
 * HtmlText shows plain segments directly and wraps blockquotes in a tinted box with a left rule,
 * while htmlToPlainText reuses the same split but keeps only text. The only state is remember
 * caches keyed on the input html and theme colors.
 */
package ru.gallanor.tai.ui.screens

import android.graphics.Typeface
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.core.text.HtmlCompat
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.util.openExternalUrl

/**
 * Parses HTML into segments - normal text or blockquote.
 */
private fun parseHtmlSegments(html: String): List<HtmlSegment> {
    // Non-greedy with DOT_MATCHES_ALL, so a match may span line breaks and ends at the first
    // closing tag after its opening tag; group 1 is the inner HTML.
    val regex = Regex(
        """<blockquote[^>]*>(.*?)</blockquote>""",
        setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
    )
    val segments = mutableListOf<HtmlSegment>()
    // Index just past the previous match; text between matches becomes a Normal segment.
    var lastEnd = 0

    for (match in regex.findAll(html)) {
        if (match.range.first > lastEnd) {
            val before = html.substring(lastEnd, match.range.first)
            // Whitespace-only gaps are dropped, so a bare newline between two quotes adds no empty
            // text block.
            if (before.isNotBlank()) segments.add(HtmlSegment.Normal(before))
        }
        segments.add(HtmlSegment.Blockquote(match.groupValues[1]))
        // range.last is inclusive, hence +1; e.g. a match over 0..30 resumes at 31.
        lastEnd = match.range.last + 1
    }
    if (lastEnd < html.length) {
        val rest = html.substring(lastEnd)
        if (rest.isNotBlank()) segments.add(HtmlSegment.Normal(rest))
    }
    // Blank input or blank-only gaps leave the list empty, so the whole input is kept as one
    // Normal segment and callers always get at least one segment.
    if (segments.isEmpty()) segments.add(HtmlSegment.Normal(html))
    return segments
}

/**
 * Preprocess raw HTML:
 * - Newline characters → <br>
 * - `<code>` tags → <tt>, `<pre>` tags → <tt> wrapped in line breaks
 */
private fun preprocessHtml(html: String): String {
    // "\r\n" is replaced before "\n" so a CRLF yields one <br>, not a stray carriage return. Raw
    // newlines are plain whitespace to an HTML parser, hence <br>. The tt tag makes HtmlCompat
    // emit a monospace TypefaceSpan, which htmlToAnnotatedString turns into code styling.
    return html
        .replace("\r\n", "<br>")
        .replace("\n", "<br>")
        .replace(Regex("<code>", RegexOption.IGNORE_CASE), "<tt>")
        .replace(Regex("</code>", RegexOption.IGNORE_CASE), "</tt>")
        .replace(Regex("<pre[^>]*>", RegexOption.IGNORE_CASE), "<br><tt>")
        .replace(Regex("</pre>", RegexOption.IGNORE_CASE), "</tt><br>")
}

/**
 * Parse HTML string via [HtmlCompat] and preprocess with [preprocessHtml].
 */
private fun spannedFrom(html: String): Spanned = HtmlCompat.fromHtml(preprocessHtml(html), HtmlCompat.FROM_HTML_MODE_LEGACY)

/**
 * Converts HTML to plain text.
 */
fun htmlToPlainText(html: String): String {
    // Each segment is parsed on its own and joined by a newline, so quote text stays on its own
    // line without quote markup.
    val text = parseHtmlSegments(html).joinToString("\n") { segment ->
        val segmentHtml = when (segment) {
            is HtmlSegment.Normal     -> segment.html
            is HtmlSegment.Blockquote -> segment.html
        }
        // toString discards all spans, leaving only characters.
        spannedFrom(segmentHtml).toString()
    }
    // Spanned preserves newlines from <br>. Clean up whitespace.
    return text.replace("\u00A0", " ")
        .replace(Regex("[ \\t]+\n"), "\n")
        .replace(Regex("\n{3,}"), "\n\n")
        .trim()
}

/**
 * Parses HTML string into [AnnotatedString] with formatting.
 *
 * @param html Source HTML.
 * @param linkStyles Styles applied to `URLSpan` segments.
 * @param codeBackground Background color for monospace spans (`<code>` / `<pre>`).
 * @param onUrlClick Callback invoked when an `<a>` link is clicked; the link URL is passed.
 */
fun htmlToAnnotatedString(
    html: String,
    linkStyles: TextLinkStyles? = null,
    codeBackground: Color = Color.Unspecified,
    onUrlClick: ((String) -> Unit)? = null
): AnnotatedString {
    // spannedFrom runs preprocessHtml first, so newlines and code tags are already rewritten.
    val spanned = spannedFrom(html)
    // The plain text is appended unchanged, so span offsets in spanned map one-to-one onto
    // AnnotatedString indices.
    val plain = spanned.toString()
    return buildAnnotatedString {
        append(plain)
        // Every span type is fetched; types not matched below add nothing.
        for (span in spanned.getSpans(0, spanned.length, Any::class.java)) {
            // Offsets are clamped to the text length so addStyle never gets an index past the
            // text.
            val start = spanned.getSpanStart(span).coerceIn(0, plain.length)
            val end = spanned.getSpanEnd(span).coerceIn(0, plain.length)
            // Empty or inverted ranges are skipped.
            if (start >= end) continue
            when (span) {
                is StyleSpan -> when (span.style) {
                    // Other StyleSpan styles add no style. Nested tags stack, e.g. <b><i>x</i></b>
                    // gives both a bold and an italic style on x.
                    Typeface.BOLD -> addStyle(
                        SpanStyle(fontWeight = FontWeight.Bold), start, end
                    )
                    Typeface.ITALIC -> addStyle(
                        SpanStyle(fontStyle = FontStyle.Italic), start, end
                    )
                    Typeface.BOLD_ITALIC -> addStyle(
                        SpanStyle(
                            fontWeight = FontWeight.Bold,
                            fontStyle = FontStyle.Italic
                        ),
                        start, end
                    )
                }

                is UnderlineSpan -> addStyle(
                    SpanStyle(textDecoration = TextDecoration.Underline), start, end
                )

                is StrikethroughSpan -> addStyle(
                    SpanStyle(textDecoration = TextDecoration.LineThrough),
                    start, end
                )

                is ForegroundColorSpan -> addStyle(
                    SpanStyle(color = Color(span.foregroundColor)), start, end
                )

                is TypefaceSpan -> if (span.family == "monospace") {
                    // Only the "monospace" family, as produced by tt, is styled; with the default
                    // Color.Unspecified no background is drawn.
                    addStyle(
                        SpanStyle(
                            fontFamily = FontFamily.Monospace,
                            background = codeBackground
                        ),
                        start, end
                    )
                }

                is URLSpan -> span.url?.let { url ->
                    val linkInteractionListener = if (onUrlClick != null) {
                        // Routes taps to the caller; with a null listener, Compose handles the
                        // link with its default URI handling.
                        LinkInteractionListener { onUrlClick(url) }
                    } else {
                        null
                    }
                    // A URLSpan with a null url is skipped by the let.
                    addLink(LinkAnnotation.Url(url, linkStyles, linkInteractionListener), start, end)
                }
            }
        }
    }
}

/**
 * HTML text renderer with support for HTML tags.
 *
 * Uses [HtmlCompat] to parse HTML with formatting:
 * - `<b>`, `<strong>` → Bold
 * - `<i>`, `<em>` → Italic
 * - `<u>` → Underline
 * - `<s>`, `<strike>`, `<del>` → Strikethrough
 * - `<a href="...">` → URL link
 * - `<code>`, `<pre>`, `<tt>` → Monospace
 * - `<blockquote>` → Blockquote with left-border styling
 * - `\n` → Line break (via `<br>` in [preprocessHtml])
 *
 * @param html Raw HTML string to parse.
 * @param modifier Modifier applied to the text container.
 * @param style Text style applied to the content.
 */
@Composable
fun HtmlText(
    html: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
) {
    // Keyed on html, so the regex split reruns only when the input changes.
    val segments = remember(html) { parseHtmlSegments(html) }

    // A single Normal segment gets the caller's modifier directly with no Column; otherwise the
    // modifier goes on the Column and the children get none.
    if (segments.size == 1 && segments[0] is HtmlSegment.Normal) {
        RenderedHtmlText((segments[0] as HtmlSegment.Normal).html, style, modifier)
    } else {
        Column(modifier = modifier) {
            for (seg in segments) {
                when (seg) {
                    is HtmlSegment.Normal -> RenderedHtmlText(seg.html, style)
                    is HtmlSegment.Blockquote -> BlockquoteBlock(seg.html, style)
                }
            }
        }
    }
}

/**
 * Builds the AnnotatedString for one segment, with links in the primary color and underlined, code
 * on the highest surface container color, and taps opened through openExternalUrl, then shows it
 * with LocalizedText.
 */
@Composable
private fun RenderedHtmlText(html: String, style: TextStyle, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val primaryColor = MaterialTheme.colorScheme.primary
    val codeBackground = MaterialTheme.colorScheme.surfaceContainerHighest
    // Theme colors are keys, so a theme change rebuilds the spans. The context is only captured in
    // the click lambda.
    val annotatedString = remember(html, primaryColor, codeBackground) {
        htmlToAnnotatedString(
            html,
            linkStyles = TextLinkStyles(
                style = SpanStyle(
                    color = primaryColor,
                    textDecoration = TextDecoration.Underline
                )
            ),
            codeBackground = codeBackground,
            onUrlClick = { url -> openExternalUrl(context, url) }
        )
    }
    LocalizedText(annotatedString, modifier, style = style)
}

/**
 * Draws one blockquote segment as a full-width box with a translucent primaryContainer background
 * and a primary vertical line on the left, rendering the inner HTML italic in a dimmed onSurface
 * color.
 */
@Composable
private fun BlockquoteBlock(html: String, style: TextStyle) {
    val leftBorder = MaterialTheme.colorScheme.primary
    val bgColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.18f)
    val borderWidth = 4.dp

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(bgColor, MaterialTheme.shapes.small)
            .drawBehind {
                // Drawn over the background and before the padding, so the line spans the full box
                // height, including the 6 dp top and bottom padding.
                drawLine(
                    color = leftBorder,
                    start = Offset(0f, 0f),
                    end = Offset(0f, size.height),
                    strokeWidth = borderWidth.toPx()
                )
            }
            .padding(start = 12.dp, top = 6.dp, end = 8.dp, bottom = 6.dp)
    ) {
        // copy keeps the caller's size and other attributes, overriding only color and font style;
        // bold or link spans inside still apply.
        RenderedHtmlText(
            html,
            style = style.copy(
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f),
                fontStyle = FontStyle.Italic
            )
        )
    }
}
