package org.cyrelor.extraction.wikiparser

import org.cyrelor.extraction.util.Language

/**
 * A wiki namespace, whose name depends on the wiki it is seen on.
 */
class Namespace(names: Map[Language, String]) {
  def name(wiki: Language): String = names(wiki)
}

object Namespace {
  /** The namespace of the mapping pages for the given language; it exists on the mappings wiki only, e.g. "Mapping en". */
  def mappings(language: Language): Namespace = new Namespace(Map(Language.Mappings -> ("Mapping " + language.wikiCode)))
}
