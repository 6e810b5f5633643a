package org.cyrelor.extraction

import java.io.File
import java.net.URL
import scala.collection.mutable.HashMap
import scala.xml.XML
import org.cyrelor.extraction.destinations.Quad
import org.cyrelor.extraction.mappings.{InfoboxExtractor, Redirects}
import org.cyrelor.extraction.ontology.io.OntologyReader
import org.cyrelor.extraction.sources.{WikiTitle, XMLSource}
import org.cyrelor.extraction.util.Language
import org.cyrelor.extraction.wikiparser.{PropertyNode, WikiParser}

class ExtractLogic {

  /**
   * GETs url, the wiki API's answer to action=query&prop=revisions&format=xml, writes its first
   * revision as the MediaWiki export file pathName/<revid>.xml and returns (revid, wiki text).
   * A page without revisions (a missing page) ends in NoSuchElementException.
   */
  def downloadAndCreateTemplate(pathName: String, title: String, url: String): (String, String) = {
    val rev = (XML.load(new URL(url)) \\ "rev").head
    val revId = (rev \ "@revid").text
    val export =
      <mediawiki><page><title>{title.replace('_', ' ')}</title><revision><id>{revId}</id><timestamp>{(rev \ "@timestamp").text}</timestamp><text>{rev.text}</text></revision></page></mediawiki>
    XML.save(pathName + "/" + revId + ".xml", export, "UTF-8", true)
    (revId, rev.text)
  }

  /**
   * The quads of the revision in pathName/<revisionId>.xml, keyed by the property they come from;
   * from the infoboxes only if infoboxesOnly, else from all templates.
   */
  def extractQuads(pathName: String, ontologyFile: String, revisionId: String, title: String,
                   infoboxesOnly: Boolean): HashMap[PropertyNode, Quad] = {
    val page = XMLSource.fromFile(new File(pathName, revisionId + ".xml"), Language.English).head
    val ontologyObj = new OntologyReader().read(XMLSource.fromFile(new File(ontologyFile), Language.Mappings))
    val extractor = new InfoboxExtractor(new { def ontology = ontologyObj; def redirects = new Redirects(Map()) })
    val quads = new HashMap[PropertyNode, Quad]()
    for (node <- WikiParser.getInstance()(page))
      quads ++= extractor.quads(node, new WikiTitle(title).resourceIri, infoboxesOnly)
    quads
  }
}
