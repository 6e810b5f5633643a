/*
 * Tests ResolveMappings against two local server processes started once before all tests: a wiki
 * API from stubs/WikiApiStub.java serving the Berlin page, and a SPARQL server over
 * stubs/cyrelor.ttl. Their URLs reach the code under test only through the system properties
 * wiki.api and sparql.endpoint. One test runs TestResolveMappings.main and checks its printed
 * edits. The others call the resolver's steps one by one: binding an update's variables, turning
 * triples into edits, reading infobox properties directly or through mappings, extracting quads
 * and mapping URIs to titles.
 */
package org.cyrelor.extraction

import java.io.{ByteArrayOutputStream, File, PrintStream}
import java.net.{ServerSocket, Socket}
import scala.collection.JavaConverters._
import scala.util.Try
import scala.collection.mutable.ArrayBuffer
import com.hp.hpl.jena.update.UpdateFactory
import com.hp.hpl.jena.sparql.modify.request.UpdateModify
import at.tuwien.dbai.rewriter.UtilFunctions
import org.cyrelor.extraction.destinations.Quad
import org.junit.{AfterClass, BeforeClass, Test}
import org.junit.Assert._

/** Runs the jobs against the wiki API stand-in (stubs/wiki/Berlin) and Fuseki serving stubs/cyrelor.ttl. */
object ResolveMappingsTest {
  /**
   * Processes launched by start, newest first; stopStandIns destroys each of them after the last
   * test.
   */
  private var standIns = List[Process]()

  @BeforeClass def startStandIns(): Unit = {
    val java = new File(System.getProperty("java.home"), "bin/java").getPath
    // Takes a free port by binding port 0 and closing the socket, then launches the command with
    // it. Both output streams go to target/<log>. It polls a connection every 200 ms and fails,
    // naming the log, once the process has died or 60 seconds have passed.
    def start(log: String, command: Int => Seq[String]): Int = {
      val port = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
      val builder = new ProcessBuilder(command(port): _*).redirectErrorStream(true).redirectOutput(new File("target", log))
      builder.environment.put("FUSEKI_BASE", "target/fuseki/run")
      val process = builder.start()
      standIns ::= process
      val deadline = System.currentTimeMillis + 60000
      while (!Try(new Socket("localhost", port).close()).isSuccess) {
        assertTrue("see target/" + log, process.isAlive && System.currentTimeMillis < deadline)
        Thread.sleep(200)
      }
      port
    }
    val wiki = start("wiki-stub.log", port => Seq(java, "stubs/WikiApiStub.java", port.toString))
    val sparql = start("fuseki.log", port => Seq(java, "-jar", "target/fuseki/jena-fuseki-server-5.6.0.jar",
      "--localhost", "--port=" + port, "--file=stubs/cyrelor.ttl", "/cyrelor"))
    // Set in @BeforeClass, which runs before JUnit builds any test instance, so each new resolver
    // already sees both URLs.
    System.setProperty("wiki.api", "http://localhost:" + wiki + "/w/api.php?")
    System.setProperty("sparql.endpoint", "http://localhost:" + sparql + "/cyrelor/sparql")
  }

  @AfterClass def stopStandIns(): Unit = standIns.foreach(_.destroy())
}

class ResolveMappingsTest {
  val ontology = "http://cyrelor.org/ontology/"
  val berlin = "http://cyrelor.org/resource/Berlin"
  val resolver = new ResolveMappings()

  @Test def testResolveMappingsPrintsOneEditPerDeletedAndInsertedTriple(): Unit = {
    val out = new ByteArrayOutputStream()
    val stdout = System.out
    System.setOut(new PrintStream(out, true))
    // Scala's println writes to Console's own stream, so that stream is redirected as well as
    // System.out. The finally block restores stdout even when main throws.
    try Console.withOut(System.out)(TestResolveMappings.main(Array())) finally System.setOut(stdout)
    // Only lines containing "page=" are compared. One leader_name edit removes [[Kai_Wegner]] and
    // the other inserts [[Jane_Doe]], while current keeps the page's spelling with a space.
    val edit = "page=Berlin template={{Infobox settlement}} property=leader_name current=[[Kai Wegner]] value="
    assertEquals(Seq("UPDATE " + edit + "[[Kai_Wegner]]", "INSERT " + edit + "[[Jane_Doe]]"),
      out.toString.split("\n").toSeq.filter(_.contains("page=")))
  }

  @Test def instantiateGeneralUpdateBindsTheVariablesWithTheEndpointsAnswer(): Unit = {
    val update = resolver.instantiateGeneralUpdate(UpdateFactory.create(UtilFunctions.readFile("./data/updates/dbpedia03.ru")))
    val modify = update.getOperations.get(0).asInstanceOf[UpdateModify]
    assertEquals(Seq("http://cyrelor.org/resource/Kai_Wegner"), modify.getDeleteQuads.asScala.map(_.getObject.getURI))
    assertEquals(Seq("http://cyrelor.org/resource/Jane_Doe"), modify.getInsertQuads.asScala.map(_.getObject.getURI))
  }

  @Test def instantiateGeneralUpdateWithoutBindingsChangesNothing(): Unit = {
    // The WHERE asks about Hamburg, so nothing binds ?l and the instantiated update yields no
    // edits.
    val update = UpdateFactory.create("PREFIX dbo: <" + ontology + "> PREFIX res: <http://cyrelor.org/resource/> " +
      "DELETE { res:Berlin dbo:leaderName ?l } INSERT { res:Berlin dbo:leaderName res:Jane_Doe } WHERE { res:Hamburg dbo:leaderName ?l }")
    assertEquals(Seq(), resolver.resolveAtomicUpdate(resolver.instantiateGeneralUpdate(update)))
  }

  @Test def resolveAtomicUpdateWritesLiteralsAsTheirLexicalForm(): Unit = {
    // Both objects sit in one INSERT; the typed integer must come out as "47100", without its
    // datatype.
    val update = UpdateFactory.create("INSERT { <" + berlin + "> <" + ontology + "leaderName> \"Maria Muster\", " +
      "\"47100\"^^<http://www.w3.org/2001/XMLSchema#integer> } WHERE {}")
    assertEquals(Seq("Maria Muster", "47100"), resolver.resolveAtomicUpdate(update).map(_.value))
  }

  @Test def resolveUpdateCustomMappingEditsTheMappedPropertyOnTheNewestRevision(): Unit =
    assertEquals(Seq(WikiDML("INSERT", "Berlin", "Infobox settlement", "leader_name", "[[Kai Wegner]]", "[[Jane_Doe]]")),
      resolver.resolveUpdateCustomMapping(berlin, ontology + "leaderName", "[[Jane_Doe]]", "INSERT"))

  @Test def getDirectInfoboxPropertiesMatchesKeysByTheirOntologyName(): Unit =
    assertEquals(ArrayBuffer(("Infobox settlement", "leader_name", "[[Kai Wegner]]", ontology + "leaderName")),
      resolver.getDirectInfoboxProperties("Berlin", ontology + "leaderName"))

  @Test def getCustomInfoboxPropertiesGoesThroughTheMappings(): Unit =
    // Only the mapping pages tie area_total_km2 to areaTotal, because camel-casing the key alone
    // would give areaTotalKm2.
    assertEquals(ArrayBuffer(("Infobox settlement", "area_total_km2", "891.3", ontology + "areaTotal")),
      resolver.getCustomInfoboxProperties("Berlin", ontology + "areaTotal"))

  @Test def getQuadsByDBpediaURIExtractsTheGivenRevision(): Unit = {
    // Revision 1001 is an older one than the newest used above. Its linked leader becomes a
    // resource IRI, and the context names the revision, template and key.
    val quads = resolver.getQuadsByDBpediaURI("Berlin", "1001")
    assertEquals(5, quads.size)
    assertEquals(Seq(Quad(berlin, ontology + "leaderName", "http://cyrelor.org/resource/Franziska_Giffey",
      "http://cyrelor.org/page/Berlin?oldid=1001#Infobox_settlement/leader_name")),
      quads.collect { case (p, q) if p.key == "leader_name" => q }.toSeq)
  }

  @Test def getWikiPageFromDBpediaSubjectTakesTheTitleFromPageOrResourceUris(): Unit = {
    // A page IRI gives a Wikipedia URL; with false, a resource IRI gives only its encoded title.
    assertEquals("https://en.wikipedia.org/wiki/Berlin", resolver.getWikiPageFromDBpediaSubject("http://cyrelor.org/page/Berlin"))
    assertEquals("Berlin", resolver.getWikiPageFromDBpediaSubject(berlin, false))
    assertEquals("Rampage_Jackson", resolver.getWikiPageFromDBpediaSubject("http://cyrelor.org/resource/Rampage_Jackson", false))
  }

  @Test def titlesOutsideTheDownloadFolderAreRefusedAndUnknownPagesGiveNoEdits(): Unit = {
    // A title that would leave the download folder throws IllegalArgumentException, while an
    // unknown resource yields an empty result instead.
    assertTrue(Try(resolver.getDirectInfoboxProperties("../x", ontology + "leaderName")).failed.get
      .isInstanceOf[IllegalArgumentException])
    assertEquals(Seq(), resolver.resolveUpdateCustomMapping("http://cyrelor.org/resource/Nowhere", ontology + "leaderName", "x", "INSERT"))
  }
}
