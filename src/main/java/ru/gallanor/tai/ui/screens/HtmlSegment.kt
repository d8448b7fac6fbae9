/*
 * Tags a piece of HTML as either ordinary content or a blockquote.
 */
package ru.gallanor.tai.ui.screens

internal sealed class HtmlSegment {
    data class Normal(val html: String) : HtmlSegment()
    data class Blockquote(val html: String) : HtmlSegment()
}
