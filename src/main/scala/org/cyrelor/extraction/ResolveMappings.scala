package org.cyrelor.extraction

import org.cyrelor.extraction.ontology.io.OntologyReader
import org.cyrelor.extraction.ontology.Ontology
import java.io.File

import scala.collection.mutable.ArrayBuffer
import org.cyrelor.extraction.util.Language
import org.cyrelor.extraction.wikiparser.{Namespace, WikiParser, PropertyNode}
import org.cyrelor.extraction.sources.{XMLSource, WikiPage}
import org.cyrelor.extraction.mappings.{PageContext, Redirects, InfoboxExtractor, MappingExtractor}
import org.cyrelor.extraction.mappings.MappingsLoader
import scala.collection.mutable.HashMap
import org.cyrelor.extraction.destinations.Quad
import scalax.file.Path
import com.hp.hpl.jena.update._
import com.hp.hpl.jena.query._
import com.hp.hpl.jena.sparql.modify.request.UpdateModify
import at.tuwien.dbai.rewriter.UtilFunctions;

class ResolveMappings {

  /**
   * The primary constructor runs first, so the "" default is replaced by the given URI.
   */
  def this(dbpediaURI: String) {
    this()
    this.dbpediaURI = dbpediaURI;
  }

  private var dbpediaURI = ""
  val placeholder = "$$$"

  private val parser = WikiParser.getInstance()
  //Parser function for wiki pages (to be used for revision pages) and infobox extractor

  private val WikipediaAPI_Base = System.getProperty("wiki.api", "https://en.wikipedia.org/w/api.php?")
  private var download_directory =  "./data/downloads"
  private var ontology_name = "./ontology.xml"
  val PrefixRevFile = "Rev_"

  /**
   * Downloads the latest revision of the given Wikipedia page and returns the
   * infobox properties matching the given predicate URI, or null on failure.
   */
  def getDirectInfoboxProperties(title : String, predicateURI : String) : ArrayBuffer[(String, String, String, String)] = {

    //Initialize custom ontology class
    var ansInfoboxTuples:ArrayBuffer[(String, String, String, String)] = null
    // ontology and redirects are defs, so each access rereads ontology.xml or builds a new empty
    // Redirects.
    val context = new {
      def ontology = {
        val ontoFilePath = "ontology.xml"
        val ontoFile = new File(ontoFilePath)
        val ontologySource = XMLSource.fromFile(ontoFile, Language.Mappings)
        new OntologyReader().read(ontologySource)
      }

      def language = Language.English

      def redirects =
      {
        new Redirects(Map())
      }

    }

    //Create a folder for the Wikipedia page if necessary
    val folder = new File(download_directory)
    //Append the name of the page as a folder
    val pathName = pageFolderPath(folder, title)
    val newPath = Path.fromString(pathName)
    newPath.createDirectory(failIfExists = false)

    // rvlimit=1 with rvstart=now and rvdir=older asks for only the newest revision; the title is
    // appended URL-encoded.
    val url: String = WikipediaAPI_Base + "action=query&prop=revisions&format=xml&rvprop=ids|timestamp|userid|sha1|content&rvlimit=" + 1 +"&rvgeneratexml=&rvcontentformat=text%2Fx-wiki&rvstart=now&rvdir=older&exportnowrap=&titles=" + java.net.URLEncoder.encode(title, "UTF-8")
    val extractLogic = new ExtractLogic()
    try{
      //Download and create the template file
      val (revID, template) = extractLogic.downloadAndCreateTemplate(pathName, title, url)
      // .head throws NoSuchElementException when the file holds no page, and that is caught below.
      val page: WikiPage = XMLSource.fromFile(new File(download_directory + "/" + title + "/" + revID + ".xml"), context.language).head
      val extractor = new InfoboxExtractor(context)
      parser(page) match {
        case Some(n) => ansInfoboxTuples = extractor.getInfoboxProperties(n, predicateURI)
        // The None result is discarded, so an unparsable page leaves the answer null.
        case None => Seq.empty
      }
    }
    catch {
      // Any failure is only printed and the method returns null.
      case ex : Exception => println(ex.toString()) //TODO: Stop and indicate an invalid URL
    }
    return ansInfoboxTuples
  }

  /**
   * Downloads the latest revision of the given Wikipedia page and parses it
   * with the custom mappings: returns the infobox properties that they tie to the given
   * predicate URI, or null on failure.
   */
  def getCustomInfoboxProperties(title : String, predicateURI : String) : ArrayBuffer[(String, String, String, String)] = {

    //Initialize custom ontology class
    var ansInfoboxTuples:ArrayBuffer[(String, String, String, String)] = null
    val ontoFilePath = "ontology.xml"
    val ontoFile = new File(ontoFilePath)
    val ontologySource = XMLSource.fromFile(ontoFile, Language.Mappings)
    val ontoObj = new OntologyReader().read(ontologySource)

    // Unlike getDirectInfoboxProperties, the ontology is read once and shared by every access to
    // context.ontology.
    val context = new {
      def ontology = ontoObj

      def language = Language.English

      def mappingPageSource =
      {
        val namespace = Namespace.mappings(language)
        val file = new File("mappings", namespace.name(Language.Mappings).replace(' ','_')+".xml")
        XMLSource.fromFile(file, Language.Mappings)
      }

      def redirects =
      {
        new Redirects(Map())
      }

    }

    //Create a folder for the Wikipedia page if necessary
    val folder = new File(download_directory)
    //Append the name of the page as a folder
    val pathName = pageFolderPath(folder, title)
    val newPath = Path.fromString(pathName)
    newPath.createDirectory(failIfExists = false)

    val url: String = WikipediaAPI_Base + "action=query&prop=revisions&format=xml&rvprop=ids|timestamp|userid|sha1|content&rvlimit=" + 1 +"&rvgeneratexml=&rvcontentformat=text%2Fx-wiki&rvstart=now&rvdir=older&exportnowrap=&titles=" + java.net.URLEncoder.encode(title, "UTF-8")
    val extractLogic = new ExtractLogic()
    try{
      //Download and create the template file
      val (revID, template) = extractLogic.downloadAndCreateTemplate(pathName, title, url)
      val page: WikiPage = XMLSource.fromFile(new File(download_directory + "/" + title + "/" + revID + ".xml"), context.language).head

      val contextMappings = new {
        // A def, so each access to mappings reloads them from mappingPageSource.
        def mappings = MappingsLoader.load(context)
        def redirects =
        {
          new Redirects(Map())
        }
      }
      val extractorMappings = new MappingExtractor(contextMappings)
      parser(page) match {
        case Some(n) => ansInfoboxTuples = extractorMappings.getInfoboxProperties(n, predicateURI)
        case None => Seq.empty
      }
    }
    catch {
      case ex : Exception => println(ex.toString()) //TODO: Stop and indicate an invalid URL
    }
    return ansInfoboxTuples
  }

  def getQuadsByDBpediaURI(title : String, revisionId : String):HashMap[PropertyNode, Quad] = {
    //Create a folder for the Wikipedia page if necessary
    val folder = new File(download_directory)
    //Append the name of the page as a folder
    val pathName = pageFolderPath(folder, title)
    val newPath = Path.fromString(pathName)
    newPath.createDirectory(failIfExists = false)
    //download revision pages
    val url = WikipediaAPI_Base + "action=query&prop=revisions&format=xml&rvprop=ids|timestamp|userid|sha1|content&rvlimit=" + 1 +"&rvcontentformat=text%2Fx-wiki&rvstartid=" + revisionId + "&rvdir=older&exportnowrap=&titles=" + java.net.URLEncoder.encode(title, "UTF-8")
    val extractor = new ExtractLogic()
    extractor.downloadAndCreateTemplate(pathName, title, url) //Download page revisions
    extractor.extractQuads(pathName, ontology_name, revisionId, title, true)
  }

  private def render(file:String, context:{def ontology : Ontology
                             def language : Language
                             def redirects : Redirects
                            }, folder:File):Seq[Quad] = {
    val extractor = new InfoboxExtractor(context)
    println("Input file : " + folder + "/" + file )
    val page: WikiPage = XMLSource.fromFile(new File(folder.getPath() + "/" + file), context.language).head
    println("resourceIri : " + page.title.resourceIri)

    parser(page) match {
      case Some(n) => extractor.extract(n, page.title.resourceIri, new PageContext())
      case None => Seq.empty
    }
  }

  /**
   * Rejects titles whose canonical path falls outside the download folder, such as "../x";
   * "Berlin" gives "./data/downloads/Berlin".
   */
  private def pageFolderPath(folder: File, title: String): String = {
    val pathName = folder.getPath + "/" + title
    val base = folder.getCanonicalFile.toPath
    val target = new File(pathName).getCanonicalFile.toPath
    if (!target.startsWith(base))
      throw new IllegalArgumentException("Invalid page title: " + title)
    pathName
  }

  //Extract a wikipage from the subject of dbpedia
  def getWikiPageFromDBpediaSubject(subjectURI : String, printWikiUri : Boolean = true) : String = {
    var url = ""
    var wiki = ""
    if (printWikiUri)
      wiki = "https://en.wikipedia.org/wiki/"
    if (subjectURI.contains("cyrelor.org"))
    {
      if (subjectURI.contains("cyrelor.org/page/"))
      {
        url = wiki + subjectURI.substring(24) //extract the name of the wikipage and append it to url
      }
      else
        url = wiki + subjectURI.substring(28) //extract the name of the wikipage and append it to url

    }

    return url
  }


  def instantiateGeneralUpdate(update:UpdateRequest) : UpdateRequest = {
    // Only the first operation is read, and it must be an UpdateModify or the cast throws
    // ClassCastException.
    val updateMod : UpdateModify = update.getOperations().get(0).asInstanceOf[UpdateModify]
    var delete= updateMod.getDeleteQuads
    var insert = updateMod.getInsertQuads
    var where  = updateMod.getWherePattern().toString()
    // The WHERE text is wrapped in SELECT * so the endpoint returns every variable binding.
    var query = QueryFactory.create("SELECT * WHERE " + where)
    var atomicUpdate : UpdateRequest = null
    var qexec = QueryExecutionFactory.sparqlService(System.getProperty("sparql.endpoint", "http://live.cyrelor.org/sparql"), query)
    try {
      val results = qexec.execSelect()
      // A second result set is taken because instantiating the delete pattern consumes the first
      // one.
      val results2 = qexec.execSelect()
      val delPattern = com.hp.hpl.jena.sparql.core.BasicPattern.wrap(UtilFunctions.convertQuadToTriples(delete))
      val delTriples = UtilFunctions.instantiateBGPs(delPattern, results)
      val insPattern = com.hp.hpl.jena.sparql.core.BasicPattern.wrap(UtilFunctions.convertQuadToTriples(insert))
      val insTriples = UtilFunctions.instantiateBGPs(insPattern, results2)
      var strUpdate = ""
      if (delTriples.size > 0) {
        val del = UtilFunctions.createUpdate(delTriples)
        strUpdate += "DELETE { " + del
      }
      if (insTriples.size > 0) {
        val ins = UtilFunctions.createUpdate(insTriples)
        strUpdate += "INSERT { " + ins
      }
      // The triples are already instantiated from the bindings, so the update needs no WHERE
      // matching. Without any binding both parts are empty, and an empty INSERT changes nothing.
      if (strUpdate.isEmpty)
        strUpdate = "INSERT { } "
      strUpdate += "WHERE {}"
      System.out.println(strUpdate)
      atomicUpdate = UtilFunctions.createUpdate(strUpdate)
    }
    finally { qexec.close() }
    return atomicUpdate
  }

  def resolveUpdateCustomMapping(subjectUri : String, updatePropertyUri : String, updateValue : String, updateOp : String) : Seq[WikiDML]  = {

    val wikiDML : ArrayBuffer[WikiDML] = new ArrayBuffer[WikiDML]()
    //Initialize custom ontology class
    val ontoFilePath = "ontology.xml"
    val ontoFile = new File(ontoFilePath)
    val ontologySource = XMLSource.fromFile(ontoFile, Language.Mappings)
    val ontoObj = new OntologyReader().read(ontologySource)

    //Initialize custom Language class
    val context = new {
      def ontology = ontoObj

      def language = Language.English

      def mappingPageSource =
      {
        val namespace = Namespace.mappings(language)
        // Loads the "_test.xml" mapping file, unlike getCustomInfoboxProperties, which reads
        // ".xml".
        val file = new File("mappings", namespace.name(Language.Mappings).replace(' ','_')+"_test.xml")
        XMLSource.fromFile(file, Language.Mappings)
      }

      def redirects =
      {
        new Redirects(Map())
      }

    }

    val contextMappings = new {
      def mappings = MappingsLoader.load(context)
      def redirects =
      {
        new Redirects(Map())
      }
    }

    //Create a folder for the Wikipedia page if necessary
    val folder = new File(download_directory)

    //Append the name of the page as a folder
    val wikiPageUrl = getWikiPageFromDBpediaSubject(subjectUri)
    // Takes the text after the last "/"; a subject without "cyrelor.org" gives an empty title and
    // therefore the download folder itself.
    val title = wikiPageUrl.substring(wikiPageUrl.lastIndexOf("/")+1)

    val pathName = pageFolderPath(folder, title)
    val newPath = Path.fromString(pathName)
    newPath.createDirectory(failIfExists = false)

    val url: String = WikipediaAPI_Base + "action=query&prop=revisions&format=xml&rvprop=ids|timestamp|userid|sha1|content&rvlimit=" + 1 +"&rvgeneratexml=&rvcontentformat=text%2Fx-wiki&rvstart=now&rvdir=older&exportnowrap=&titles=" + java.net.URLEncoder.encode(title, "UTF-8")
    val extractLogic = new ExtractLogic()
    try{
      //Download and create the template file
      val (revID, template) = extractLogic.downloadAndCreateTemplate(pathName, title, url)
      val page: WikiPage = XMLSource.fromFile(new File(download_directory + "/" + title + "/" + revID + ".xml"), context.language).head

      val extractor = new MappingExtractor(contextMappings)
      parser(page) match {
        case Some(n) => wikiDML ++= extractor.resolve(n, title, new PageContext(), null, updatePropertyUri, updateValue, updateOp)
        case None => Seq.empty
      }
    } catch {//TODO: Stop and indicate an invalid URL
      // Only NoSuchElementException is caught here; other failures reach the caller.
      case ex : NoSuchElementException => println("Bad path name: " + pathName)
    }

    return wikiDML;
  }

  // A URI names a page; any other value is written as its lexical form.
  private def wikiValue(obj : com.hp.hpl.jena.graph.Node) : String =
    if (obj.isURI) "[[" + getWikiPageFromDBpediaSubject(obj.getURI, false) + "]]"
    else if (obj.isLiteral) obj.getLiteralLexicalForm else obj.toString()

  def resolveAtomicUpdate(update:UpdateRequest) : ArrayBuffer[WikiDML] = {
    val answerDML : ArrayBuffer[WikiDML] = new ArrayBuffer[WikiDML]()
    val updateMod : UpdateModify = update.getOperations().get(0).asInstanceOf[UpdateModify]
    var delete = updateMod.getDeleteQuads
    var insert = updateMod.getInsertQuads
    println("Processing delete now...\n")
    val seenDelSubject : ArrayBuffer[com.hp.hpl.jena.graph.Node] = new ArrayBuffer[com.hp.hpl.jena.graph.Node]()
    // The guard visits each subject once, and the inner loop takes all of its quads, so every
    // delete quad is resolved exactly once, grouped by subject.
    for ( i <- 0 until delete.size() if (!seenDelSubject.contains(delete.get(i).getSubject)) ) {
      val subj = delete.get(i).getSubject
      for(j <- 0 until delete.size()) {
        if (delete.get(j).getSubject == subj) {
          val objValue = wikiValue(delete.get(j).getObject)
          // Deleted triples are resolved with the "UPDATE" operation, and inserted ones below with
          // "INSERT".
          answerDML ++= resolveUpdateCustomMapping(subj.getURI, delete.get(j).getPredicate().toString(), objValue, "UPDATE")
        }
      }
      seenDelSubject += subj
    }
    println("Processing insert now...\n")
    val seenInsSubject : ArrayBuffer[com.hp.hpl.jena.graph.Node] = new ArrayBuffer[com.hp.hpl.jena.graph.Node]()
    for ( i <- 0 until insert.size() if (!seenInsSubject.contains(insert.get(i).getSubject)) ) {
      val subj = insert.get(i).getSubject
      for(j <- 0 until insert.size()) {
        if (insert.get(j).getSubject == subj) {
          val objValue = wikiValue(insert.get(j).getObject)
          answerDML ++= resolveUpdateCustomMapping(subj.getURI, insert.get(j).getPredicate().toString(), objValue, "INSERT")
        }
      }
      seenInsSubject += subj
    }
    return answerDML
  }
}
