package org.cyrelor.extraction.mappings

import scala.language.reflectiveCalls
import scala.collection.mutable.ArrayBuffer
import org.cyrelor.extraction.destinations.Quad
import org.cyrelor.extraction.ontology.Ontology
import org.cyrelor.extraction.sources.WikiTitle
import org.cyrelor.extraction.wikiparser.{PageNode, PropertyNode, TemplateNode}

/**
 * Extracts the properties of the infoboxes (templates named "Infobox ...") without mappings: the key
 * leader_name gives the ontology property leaderName if the ontology has it, else
 * http://cyrelor.org/property/leaderName. A value that is one link [[Title|label]] gives the resource
 * of Title (after redirects), any other value its text.
 */
class InfoboxExtractor(context: { def ontology: Ontology; def redirects: Redirects }) {

  private val link = """\[\[([^|\]]+)(\|[^\]]*)?\]\]""".r

  def extract(node: PageNode, subjectUri: String, pageContext: PageContext): Seq[Quad] =
    quads(node, subjectUri, true).map(_._2)

  /** Each property of the page's infoboxes (of all its templates unless infoboxesOnly) with its quad. */
  def quads(node: PageNode, subjectUri: String, infoboxesOnly: Boolean): Seq[(PropertyNode, Quad)] = {
    val ontology = context.ontology
    for (t <- node.children if !infoboxesOnly || isInfobox(t); p <- t.properties) yield {
      val value = p.value match {
        case link(title, _) => new WikiTitle(context.redirects.resolve(title.trim)).resourceIri
        case text => text
      }
      p -> Quad(subjectUri, predicate(ontology, p.key), value,
        node.title.pageIri + "?oldid=" + node.revision + "#" + t.name.replace(' ', '_') + "/" + p.key)
    }
  }

  /** (template, property key, value, predicateURI) for each infobox property whose predicate is predicateURI. */
  def getInfoboxProperties(node: PageNode, predicateURI: String): ArrayBuffer[(String, String, String, String)] = {
    val ontology = context.ontology
    ArrayBuffer(node.children.filter(isInfobox).flatMap(t => t.properties
      .filter(p => predicate(ontology, p.key) == predicateURI).map(p => (t.name, p.key, p.value, predicateURI))): _*)
  }

  private def isInfobox(t: TemplateNode) = t.name.startsWith("Infobox")

  private def predicate(ontology: Ontology, key: String) = {
    val words = key.split("[_ ]+")
    val name = words.head + words.tail.map(_.capitalize).mkString
    ontology.properties.getOrElse(name, "http://cyrelor.org/property/" + name)
  }
}
