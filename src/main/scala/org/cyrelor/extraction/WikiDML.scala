package org.cyrelor.extraction

/**
 * One edit of an infobox property on a wiki page: op is "UPDATE" (the value leaves the page)
 * or "INSERT" (the value goes onto it); current is the value the page has now.
 */
case class WikiDML(op: String, title: String, template: String, property: String, current: String, value: String) {
  override def toString = op + " page=" + title + " template={{" + template + "}} property=" + property +
    " current=" + current + " value=" + value
}
