package org.cyrelor.extraction.destinations

/** A statement (subject, predicate, value) with the IRI of the wiki text it was extracted from. */
case class Quad(subject: String, predicate: String, value: String, context: String)
