package org.cyrelor.extraction.util

/**
 * A wiki: a language edition of the encyclopedia, or the wiki that holds the ontology and the mappings.
 */
class Language private (val wikiCode: String)

object Language {
  val English = new Language("en")
  val Mappings = new Language("mappings")
}
