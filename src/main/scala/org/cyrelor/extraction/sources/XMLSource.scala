package org.cyrelor.extraction.sources

import java.io.File
import scala.xml.XML
import org.cyrelor.extraction.util.Language

/** A page title as the wiki shows it, e.g. "Infobox settlement". */
class WikiTitle(val decoded: String) {
  val encoded = decoded.trim.replace(' ', '_')
  def resourceIri = "http://cyrelor.org/resource/" + encoded
  def pageIri = "http://cyrelor.org/page/" + encoded
}

/** One revision of a page; a page stored without a revision has revision 0 and no text. */
class WikiPage(val title: WikiTitle, val revision: Long, val text: String)

object XMLSource {
  /**
   * The pages of a MediaWiki XML export file (of the given wiki), each with its first revision.
   * Elements other than title, revision, id and text are ignored.
   */
  def fromFile(file: File, language: Language): Seq[WikiPage] =
    for (page <- XML.loadFile(file) \ "page") yield {
      val rev = (page \ "revision").headOption
      new WikiPage(new WikiTitle((page \ "title").text),
        rev.map(r => (r \ "id").text.trim.toLong).getOrElse(0L), rev.map(r => (r \ "text").text).getOrElse(""))
    }
}
