package org.cyrelor.extraction.mappings

import scala.language.reflectiveCalls
import scala.collection.mutable.ArrayBuffer
import org.cyrelor.extraction.WikiDML
import org.cyrelor.extraction.wikiparser.PageNode

/** Reads a page through the template mappings. */
class MappingExtractor(context: { def mappings: Map[String, TemplateMapping] }) {

  /** (template, property key, value, predicateURI) for each template property that the mappings tie to predicateURI. */
  def getInfoboxProperties(node: PageNode, predicateURI: String): ArrayBuffer[(String, String, String, String)] = {
    val mappings = context.mappings
    ArrayBuffer(node.children.flatMap(t => t.properties
      .filter(p => mappings.get(t.name).flatMap(_.properties.get(p.key)) == Some(predicateURI))
      .map(p => (t.name, p.key, p.value, predicateURI))): _*)
  }

  /**
   * One edit op of the page title for each template property that the mappings tie to propertyUri,
   * in the given template only (null: in any), carrying the value now on the page and the given value.
   */
  def resolve(node: PageNode, title: String, pageContext: PageContext, template: String,
              propertyUri: String, value: String, op: String): Seq[WikiDML] =
    for ((t, key, current, _) <- getInfoboxProperties(node, propertyUri) if template == null || t == template)
      yield WikiDML(op, title, t, key, current, value)
}
