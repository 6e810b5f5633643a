package org.cyrelor.extraction.mappings

/** The wiki's redirects: page title to the title it redirects to. */
class Redirects(map: Map[String, String]) {
  def resolve(title: String): String = map.getOrElse(title, title)
}

/** What the extraction of one page shares between its extractors (nothing yet). */
class PageContext
