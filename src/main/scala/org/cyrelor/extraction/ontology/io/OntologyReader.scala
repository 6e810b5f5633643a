package org.cyrelor.extraction.ontology.io

import org.cyrelor.extraction.ontology.Ontology
import org.cyrelor.extraction.sources.WikiPage

/**
 * Reads the ontology from the pages of the mappings wiki: each page "OntologyClass:City" defines the
 * class City, each page "OntologyProperty:LeaderName" the property leaderName (the wiki upper-cases
 * the first letter of titles), with URI http://cyrelor.org/ontology/ + name.
 */
class OntologyReader {
  def read(source: Seq[WikiPage]): Ontology = {
    val titles = source.map(_.title.encoded.split(":", 2)).filter(_.length == 2)
    def names(namespace: String) = titles.filter(_(0) == namespace).map(_(1))
    def uris(names: Seq[String]) = names.map(n => n -> ("http://cyrelor.org/ontology/" + n)).toMap
    new Ontology(uris(names("OntologyClass")), uris(names("OntologyProperty").map(n => n.take(1).toLowerCase + n.drop(1))))
  }
}
