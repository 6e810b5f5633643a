package org.cyrelor.extraction.mappings

import scala.language.reflectiveCalls
import org.cyrelor.extraction.ontology.Ontology
import org.cyrelor.extraction.sources.WikiPage
import org.cyrelor.extraction.wikiparser.WikiParser

/** How a template maps: to an ontology class, and template property key to ontology property URI. */
case class TemplateMapping(mapToClass: String, properties: Map[String, String])

object MappingsLoader {
  /**
   * Loads the mapping pages: the page "Mapping en:Infobox settlement" holding
   * {{TemplateMapping | mapToClass = City | mappings = {{PropertyMapping | templateProperty = leader_name | ontologyProperty = leaderName}} ...}}
   * maps the template "Infobox settlement". Class and property names must be in the ontology.
   */
  def load(context: { def ontology: Ontology; def mappingPageSource: Seq[WikiPage] }): Map[String, TemplateMapping] = {
    val ontology = context.ontology
    (for (page <- context.mappingPageSource; node <- WikiParser.getInstance()(page).toList;
          t <- node.children if t.name == "TemplateMapping") yield {
      val params = t.properties.map(p => p.key -> p).toMap
      val properties = for (m <- params("mappings").children if m.name == "PropertyMapping") yield {
        val p = m.properties.map(p => p.key -> p.value).toMap
        p("templateProperty") -> lookup(ontology.properties, p("ontologyProperty"))
      }
      page.title.decoded.split(":", 2)(1).trim -> TemplateMapping(lookup(ontology.classes, params("mapToClass").value), properties.toMap)
    }).toMap
  }

  private def lookup(names: Map[String, String], name: String): String =
    names.getOrElse(name, throw new IllegalArgumentException("Not in the ontology: " + name))
}
