package org.cyrelor.extraction.ontology

/** The ontology's classes and properties, each name mapped to its URI. */
class Ontology(val classes: Map[String, String], val properties: Map[String, String])
