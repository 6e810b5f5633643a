package org.cyrelor.extraction.wikiparser

import org.cyrelor.extraction.sources.{WikiPage, WikiTitle}

/** A parsed page: the templates of its text, in order. */
case class PageNode(title: WikiTitle, revision: Long, children: List[TemplateNode])

/** A template call {{name | ...}}; the name has "_" as " " and an upper-case first letter. */
case class TemplateNode(name: String, properties: List[PropertyNode])

/**
 * A template parameter "key = value" (an unnamed one has its position as key); value is the
 * trimmed wiki text and children are the templates inside it.
 */
case class PropertyNode(key: String, value: String, children: List[TemplateNode])

/**
 * Finds the templates in wiki text. Links [[..|..]] and nested templates inside a value stay in its
 * text; comments are dropped.
 */
class WikiParser private () {

  /** The page's templates, or None when its braces or brackets don't balance. */
  def apply(page: WikiPage): Option[PageNode] =
    try Some(PageNode(page.title, page.revision, templates(page.text.replaceAll("(?s)<!--.*?-->", ""))))
    catch { case ex: WikiParserException => None }

  private def templates(text: String): List[TemplateNode] = {
    var found = List[TemplateNode]()
    var i = text.indexOf("{{")
    while (i >= 0) {
      val end = closing(text, i)
      found ::= template(text.substring(i + 2, end - 2))
      i = text.indexOf("{{", end)
    }
    found.reverse
  }

  private def template(body: String): TemplateNode = {
    val parts = split(body)
    val name = parts.head.trim.replace('_', ' ')
    val properties = for ((part, n) <- parts.tail.zipWithIndex) yield part.indexOf('=') match {
      case -1 => PropertyNode((n + 1).toString, part.trim, templates(part))
      case eq => val value = part.substring(eq + 1).trim; PropertyNode(part.substring(0, eq).trim, value, templates(value))
    }
    TemplateNode(name.take(1).toUpperCase + name.drop(1), properties)
  }

  /** The index just after the "}}" or "]]" that closes the "{{" or "[[" at start. */
  private def closing(text: String, start: Int): Int = {
    var depth = 0
    var i = start
    do {
      if (i + 1 >= text.length) throw new WikiParserException
      val pair = text.substring(i, i + 2)
      if (pair == "{{" || pair == "[[") { depth += 1; i += 2 }
      else if (pair == "}}" || pair == "]]") { depth -= 1; i += 2 }
      else i += 1
    } while (depth > 0)
    i
  }

  /** Splits at the "|"s that are outside nested templates and links. */
  private def split(body: String): List[String] = {
    var parts = List[String]()
    var from = 0
    var i = 0
    while (i < body.length) {
      if (body.startsWith("{{", i) || body.startsWith("[[", i)) i = closing(body, i)
      else {
        if (body(i) == '|') { parts ::= body.substring(from, i); from = i + 1 }
        i += 1
      }
    }
    (body.substring(from) :: parts).reverse
  }
}

private[wikiparser] class WikiParserException extends Exception

object WikiParser {
  private val instance = new WikiParser()
  def getInstance(): WikiParser = instance
}
