package ru.gallanor.tai.ui.localization

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import ru.gallanor.tai.AppSettings

/** Russian text → its English and Belarusian text. */
internal val translations: Map<String, Translation> = mapOf()

/** Texts built at run time: the pattern matches the Russian text, the replacements may use its groups ($1). */
internal val dynamicTranslations: List<DynamicTranslation> = listOf()

/**
 * The app's texts are Russian; this gives the text in AppSettings.language, or the Russian text where no
 * translation exists. Read inside composition, it recomposes when the language changes.
 */
fun tr(text: String): String {
    val language = AppSettings.language.value
    if (language != "en" && language != "be") return text
    translations[text]?.let { return if (language == "en") it.english else it.belarusian }
    val dynamic = dynamicTranslations.firstOrNull { it.pattern.matches(text) } ?: return text
    return text.replace(dynamic.pattern, if (language == "en") dynamic.english else dynamic.belarusian)
}

/** A Text that shows tr(text). */
@Composable
fun LocalizedText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
    style: TextStyle = LocalTextStyle.current,
) {
    Text(
        text = tr(text),
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontStyle = fontStyle,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        letterSpacing = letterSpacing,
        textDecoration = textDecoration,
        textAlign = textAlign,
        lineHeight = lineHeight,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        minLines = minLines,
        onTextLayout = onTextLayout,
        style = style,
    )
}

/** A Text of styled text (e.g. HTML turned into spans); translated only where its whole text has a translation. */
@Composable
fun LocalizedText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = LocalTextStyle.current,
) {
    val translated = tr(text.text)
    Text(
        text = if (translated == text.text) text else AnnotatedString(translated),
        modifier = modifier,
        color = color,
        style = style,
    )
}
