/*
 * Integration tests for the rewriter jobs. Most tests call UpdateRewriter.main on the "tdb" back
 * end, or a semantics class's own main, and then open the TDB directory again to check it with
 * SPARQL ASK patterns through holds and lacks. A few tests call CauseEffectRewriter, TripleStore
 * and UtilFunctions directly. clean runs around every test so that no test sees a store another
 * one wrote under ./TDB. The per-test temporary folder holds the store of every job that is given
 * a path.
 */
package at.tuwien.dbai.rewriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.sparql.algebra.op.OpBGP;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.modify.request.UpdateModify;
import com.hp.hpl.jena.tdb.StoreConnection;
import com.hp.hpl.jena.tdb.TDBFactory;
import com.hp.hpl.jena.update.UpdateAction;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.vocabulary.RDF;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test per job: UpdateRewriter with each tdb semantics, and each main, on the shipped data.
 * Each asserts what the store holds afterwards.
 */
public class JobsTest {

	/**
	 * The path is relative, so the tests must run from the project root.
	 */
	static final String UNIV = "src/Ontologies/universityRDFS.owl";
	static final String UB = "http://swat.cse.lehigh.edu/onto/univ-bench.owl#";
	/**
	 * Prepended to every ASK, so patterns can use ub:, d0:, rdfs: and the dbpedia prefixes that
	 * tripleStoreMain checks.
	 */
	static final String PREFIXES = "PREFIX ub: <" + UB + "> "
			+ "PREFIX d0: <http://www.Department0.University0.edu/> "
			+ "PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> "
			+ "PREFIX dbo: <http://dbpedia.org/ontology/> PREFIX dbr: <http://dbpedia.org/resource/> ";
	/** Stores the mains without arguments write under ./TDB **/
	static final String[] FIXED = { "tdbMat3", "tdbMat10", "tdbMat1a", "tdbMat1aR", "tdbMatA", "tdbMatB",
			"tdbMat26", "tdbMat22", "tdbReduce" };

	/**
	 * Each test gets a fresh root, so store() names a directory that no earlier test wrote.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs before each test to remove directories left by an interrupted earlier run, and after
	 * each test to leave none behind. StoreConnection.reset comes first so TDB's cached
	 * connections to those directories are dropped before their files are deleted.
	 */
	@Before
	@After
	public void clean() throws IOException {
		StoreConnection.reset();
		for (String dir : FIXED)
			FileUtils.deleteDirectory(new File("TDB/" + dir));
	}

	/**
	 * The pattern goes inside one ASK block, so "d0:GS0 ub:takesCourse d0:GC0 ; a ub:Person" is
	 * true only if both triples are present. The query runs in a READ transaction that end()
	 * closes even when the query throws.
	 */
	static boolean ask(String dir, String pattern) {
		Dataset ds = TDBFactory.createDataset(dir);
		ds.begin(ReadWrite.READ);
		try {
			return QueryExecutionFactory.create(PREFIXES + "ASK { " + pattern + " }", ds).execAsk();
		} finally {
			ds.end();
		}
	}

	/**
	 * The pattern is the failure message, so a failing assertion shows which conjunction was
	 * missing.
	 */
	static void holds(String dir, String pattern) {
		assertTrue(pattern, ask(dir, pattern));
	}

	/**
	 * Each triple is asked on its own, so the assertion fails if any single one is present.
	 * Passing "a . b" as one argument would instead fail only if both were present.
	 */
	static void lacks(String dir, String... triples) {
		for (String triple : triples)
			assertFalse(triple, ask(dir, triple));
	}

	String store() {
		return tmp.getRoot() + "/s";
	}

	/**
	 * Arguments are semantics, back end, store directory, ontology, format and update file. The
	 * store path is returned so the caller can query it.
	 */
	String rewriter(String semantics, String update) throws IOException {
		UpdateRewriter.main(new String[] { semantics, "tdb", store(), UNIV, "RDF/XML", "src/Updates/" + update });
		return store();
	}

	/**
	 * The mains that take arguments expect store, update, ontology and format, in a different
	 * order from UpdateRewriter.
	 */
	String[] withArgs(String update) {
		return new String[] { store(), "src/Updates/" + update, UNIV, "RDF/XML" };
	}

	@Test
	public void simpleAbortsTheUpdate() throws IOException {
		// Under Simple the data stays as loaded: the course fact and the Person type remain, and
		// the teaching assistant fact never appears.
		String s = rewriter("Simple", "lubm03.ru");
		holds(s, "d0:GS0 ub:takesCourse d0:GC0 ; a ub:Person");
		lacks(s, "d0:GS0 ub:teachingAssistantOf d0:GC0");
	}

	@Test
	public void semMat0() throws IOException {
		String s = rewriter("SemMat0", "lubm01.ru");
		holds(s, "d0:FP0 a ub:Student , ub:Professor , ub:Person");
	}

	@Test
	public void semMat0a() throws IOException {
		String s = rewriter("SemMat0a", "lubm03.ru");
		holds(s, "d0:GS0 ub:teachingAssistantOf d0:GC0");
		lacks(s, "d0:GS0 ub:takesCourse d0:GC0");
	}

	@Test
	public void semMat1a() throws IOException {
		String s = rewriter("SemMat1a", "lubm03.ru");
		holds(s, "d0:GS0 ub:teachingAssistantOf d0:GC0 ; a ub:Student . d0:GC0 a ub:Course");
		lacks(s, "d0:GS0 ub:takesCourse d0:GC0");
	}

	/**
	 * The ontology chains headOf to worksFor to memberOf, gives memberOf a Person domain and an
	 * Organization range, and gives teachingAssistantOf a Course range. dan's headOf fact
	 * therefore derives worksFor, memberOf, dan a Person and dept1 a Organization. Once the update
	 * swaps headOf for teachingAssistantOf, all four must go while dept1 a Course appears. erin's
	 * worksFor fact is untouched, so her derived memberOf must stay.
	 */
	@Test
	public void semMat1aDeletesTheConsequencesOfTheDeletedTriples() throws IOException {
		File data = tmp.newFile("heads.ttl"), ru = tmp.newFile("heads.ru");
		Files.write(data.toPath(), (PREFIXES + "ub:headOf rdfs:subPropertyOf ub:worksFor . "
				+ "ub:worksFor rdfs:subPropertyOf ub:memberOf . ub:memberOf rdfs:domain ub:Person ; "
				+ "rdfs:range ub:Organization . ub:teachingAssistantOf rdfs:range ub:Course . "
				+ "d0:dan ub:headOf d0:dept1 . d0:erin ub:worksFor d0:dept2 .").getBytes("UTF-8"));
		Files.write(ru.toPath(), (PREFIXES + "DELETE { ?x ub:headOf ?d } INSERT { ?x ub:teachingAssistantOf ?d } "
				+ "WHERE { ?x ub:headOf ?d }").getBytes("UTF-8"));
		UpdateRewriter.main(new String[] { "SemMat1a", "tdb", store(), data.getPath(), "N3", ru.getPath() });
		holds(store(), "d0:dan ub:teachingAssistantOf d0:dept1 . d0:dept1 a ub:Course . d0:erin ub:memberOf d0:dept2");
		lacks(store(), "d0:dan ub:worksFor d0:dept1", "d0:dan ub:memberOf d0:dept1", "d0:dan a ub:Person",
				"d0:dept1 a ub:Organization");
	}

	@Test
	public void semMat1aR() throws IOException {
		String s = rewriter("SemMat1aR", "lubm03.ru");
		holds(s, "d0:GS0 ub:teachingAssistantOf d0:GC0 ; a ub:Student . d0:GC0 a ub:Course");
		lacks(s, "d0:GS0 ub:takesCourse d0:GC0");
	}

	@Test
	public void semMat1bReMaterializesTheImplicitStore() throws IOException {
		// SemMat1b leaves two stores. The directory itself holds the updated data without the
		// derived Person type, and the sibling with the "Imp" suffix holds it materialized.
		String s = rewriter("SemMat1b", "lubm03.ru");
		holds(s, "d0:GS0 ub:teachingAssistantOf d0:GC0");
		holds(s + "Imp", "d0:GS0 ub:teachingAssistantOf d0:GC0 ; a ub:Person");
		lacks(s, "d0:GS0 ub:takesCourse d0:GC0", "d0:GS0 a ub:Person");
		lacks(s + "Imp", "d0:GS0 ub:takesCourse d0:GC0");
	}

	@Test
	public void semMat2() throws IOException {
		// SemMat2, SemMat2' and SemMat2c give the same positive result. They differ in which of
		// GS0's old types the test checks are gone: both Student and GraduateStudent here, only
		// Student for SemMat2', and only GraduateStudent for SemMat2c.
		String s = rewriter("SemMat2", "lubm01a.ru");
		holds(s, "d0:GS0 a ub:Professor , ub:Person");
		lacks(s, "d0:GS0 a ub:Student", "d0:GS0 a ub:GraduateStudent", "d0:GS0 ub:takesCourse d0:GC0");
	}

	/**
	 * For a variable class or a variable predicate, both rewritings must return the pattern
	 * unchanged: a set holding one list with the original triple.
	 */
	@Test
	public void rewritersPassVariablePredicatesAndClasses() {
		CauseEffectRewriter rewriter = new CauseEffectRewriter(new Ontology(UNIV));
		for (Triple t : new Triple[] { Triple.create(Var.alloc("x"), RDF.type.asNode(), Var.alloc("c")),
				Triple.create(Var.alloc("x"), Var.alloc("p"), NodeFactory.createURI(UB + "GC0")) }) {
			OpBGP bgp = new OpBGP(BasicPattern.wrap(Collections.singletonList(t)));
			assertEquals(Collections.singleton(Collections.singletonList(t)), rewriter.rewrite_caus(bgp));
			assertEquals(Collections.singleton(Collections.singletonList(t)), rewriter.rewrite_eff(bgp));
		}
	}

	@Test
	public void blankNodesToVarsKeepsTheJoin() {
		// The same blank node is the subject of both triples. After conversion both subjects must
		// be one and the same variable, or the join between the triples would be lost.
		Node a = NodeFactory.createAnon(), course = NodeFactory.createURI(UB + "takesCourse");
		List<Triple> triples = new CauseEffectRewriter(new Ontology(UNIV)).blankNodesToVars(Arrays.asList(
				Triple.create(a, course, NodeFactory.createAnon()), Triple.create(a, RDF.type.asNode(), course)));
		assertTrue(triples.get(0).getSubject().isVariable());
		assertEquals(triples.get(0).getSubject(), triples.get(1).getSubject());
	}

	@Test
	public void semMat2b() throws IOException {
		String s = rewriter("SemMat2'", "lubm01a.ru");
		holds(s, "d0:GS0 a ub:Professor , ub:Person");
		lacks(s, "d0:GS0 a ub:Student", "d0:GS0 ub:takesCourse d0:GC0");
	}

	@Test
	public void semMat2c() throws IOException {
		String s = rewriter("SemMat2c", "lubm01a.ru");
		holds(s, "d0:GS0 a ub:Professor , ub:Person");
		lacks(s, "d0:GS0 a ub:GraduateStudent", "d0:GS0 ub:takesCourse d0:GC0");
	}

	@Test
	public void semMatInCut() throws IOException {
		String s = rewriter("SemMatInCut", "lubm02.ru");
		holds(s, "ub:GraduateStudent rdfs:subClassOf ub:Student . ub:FullProfessor rdfs:subClassOf ub:Person");
		lacks(s, "ub:GraduateStudent rdfs:subClassOf ub:Person", "ub:Student rdfs:subClassOf ub:Person");
	}

	@Test
	public void semMatOutCut() throws IOException {
		String s = rewriter("SemMatOutCut", "lubm02.ru");
		holds(s, "ub:Student rdfs:subClassOf ub:Person");
		lacks(s, "ub:GraduateStudent rdfs:subClassOf ub:Person", "ub:GraduateStudent rdfs:subClassOf ub:Student");
	}

	@Test
	public void semRed0() throws IOException {
		// The reduced store keeps GS0's asserted types and course but drops GS0 a Student and FP0
		// a Person, which other facts entail.
		String s = rewriter("SemRed0", "lubm01a.ru");
		holds(s, "d0:GS0 a ub:Professor , ub:GraduateStudent ; ub:takesCourse d0:GC0");
		lacks(s, "d0:GS0 a ub:Student", "d0:FP0 a ub:Person");
	}

	@Test
	public void semRed1() throws IOException {
		String s = rewriter("SemRed1", "lubm01a.ru");
		holds(s, "d0:GS0 a ub:Professor . d0:UG0 ub:takesCourse d0:C0");
		lacks(s, "d0:GS0 a ub:GraduateStudent", "d0:GS0 ub:takesCourse d0:GC0");
	}

	@Test
	public void semRed1bBindsTheNewVariables() throws IOException {
		String s = rewriter("SemRed1'", "lubm01a.ru");
		holds(s, "d0:GS0 a ub:Professor . d0:UG0 ub:takesCourse d0:C0");
		lacks(s, "d0:GS0 a ub:GraduateStudent", "d0:GS0 ub:takesCourse d0:GC0");
	}

	@Test
	public void semRed1bWithVariablesSetAndNoDelete() {
		TripleStore ts = new TripleStore(store());
		ts.init(UNIV, "RDF/XML");
		UpdateSemanticsRed1b red1b = new UpdateSemanticsRed1b(ts);
		red1b.setVarsInWhere(Collections.<Node> singletonList(Var.alloc("y")));
		red1b.executeSemanticsRed1b(UpdateFactory.create(PREFIXES + "INSERT { ?x a ub:Professor } WHERE { ?x a ub:GraduateStudent }"));
		holds(store(), "d0:GS0 a ub:Professor , ub:GraduateStudent");
	}

	@Test
	public void semAllRunsEverySemantics() throws IOException {
		String s = rewriter("SemALL", "lubmALL.ru");
		// the last semantics, SemRed1b, leaves a reduced store; SemMat1b left the implicit one
		holds(s, "d0:GS0 ub:teachingAssistantOf d0:GC0 ; a ub:GraduateStudent");
		lacks(s, "d0:GS0 ub:takesCourse d0:GC0", "d0:GS0 a ub:Student");
		holds(s + "Imp", "d0:GS0 ub:teachingAssistantOf d0:GC0 ; a ub:Person");
		lacks(s + "Imp", "d0:GS0 ub:takesCourse d0:GC0");
	}

	@Test
	public void missingUpdateFileRunsNoSemantics() throws IOException {
		// ASK { ?s ?p ?o } matches any triple, so this shows the store is empty: with no update
		// file, not even the ontology was loaded.
		String s = rewriter("SemMat0", "missing.ru");
		lacks(s, "?s ?p ?o");
	}

	@Test
	public void tripleStoreMain() throws IOException {
		// With no arguments the main writes the dbpedia data under TDB/tdbMat3; the asserted types
		// there are the ones the test expects after inference.
		TripleStore.main(new String[0]);
		holds("TDB/tdbMat3", "dbr:Austria a dbo:Person , dbo:Place , dbo:Country . dbr:Vienna a dbo:City");
	}

	/**
	 * Mains given arguments write to the temporary store, while mains without arguments write to
	 * one of the FIXED directories.
	 */
	@Test
	public void mat0Main() throws IOException {
		UpdateSemanticsMat0.main(withArgs("lubm03.ru"));
		holds(store(), "d0:GS0 ub:teachingAssistantOf d0:GC0 . d0:GC0 a ub:Course . d0:UG0 a ub:Person");
		lacks(store(), "d0:GS0 ub:takesCourse d0:GC0");
	}

	@Test
	public void mat0aMain() throws IOException {
		UpdateSemanticsMat0a.main(new String[0]);
		holds("TDB/tdbMat10", "d0:GS0 ub:teachingAssistantOf d0:GC0 ; ub:worksFor d0:GC0 ; a ub:Employee");
		lacks("TDB/tdbMat10", "d0:GS0 ub:takesCourse d0:GC0");
	}

	@Test
	public void mat1aMain() throws IOException {
		UpdateSemanticsMat1a.main(new String[0]);
		holds("TDB/tdbMat1a", "d0:GS0 ub:teachingAssistantOf d0:GC0 ; a ub:Person");
		lacks("TDB/tdbMat1a", "d0:GS0 ub:takesCourse d0:GC0");
	}

	@Test
	public void mat1aRMain() throws IOException {
		UpdateSemanticsMat1aR.main(new String[0]);
		holds("TDB/tdbMat1aR", "d0:GS0 ub:teachingAssistantOf d0:GC0 ; a ub:Student . d0:H0 ub:memberOf d0:D0");
		lacks("TDB/tdbMat1aR", "d0:GS0 ub:takesCourse d0:GC0");
	}

	@Test
	public void mat1bMain() throws IOException {
		// This main fills two fixed stores: tdbMatA keeps the original course fact, and tdbMatB
		// holds the materialized result of the update.
		UpdateSemanticsMat1b.main(new String[0]);
		holds("TDB/tdbMatA", "d0:UG0 ub:takesCourse d0:GC0");
		holds("TDB/tdbMatB", "d0:GS0 ub:teachingAssistantOf d0:GC0 ; a ub:Person . d0:UG0 a ub:Student");
		lacks("TDB/tdbMatB", "d0:GS0 ub:takesCourse d0:GC0");
	}

	@Test
	public void mat2aMain() throws IOException {
		UpdateSemanticsMat2a.main(new String[0]);
		holds("TDB/tdbMat26", "d0:GS0 ub:teachingAssistantOf d0:GC0 ; ub:worksFor d0:GC0 ; a ub:Person");
		lacks("TDB/tdbMat26", "d0:GS0 ub:takesCourse d0:GC0");
	}

	@Test
	public void mat2bMain() throws IOException {
		UpdateSemanticsMat2b.main(new String[0]);
		holds("TDB/tdbMat22", "d0:GS0 a ub:Professor , ub:Person");
		lacks("TDB/tdbMat22", "d0:GS0 a ub:Student", "d0:GS0 ub:takesCourse d0:GC0");
	}

	@Test
	public void mat2cMain() throws IOException {
		UpdateSemanticsMat2c.main(withArgs("lubm01a.ru"));
		holds(store(), "d0:GS0 a ub:Professor , ub:Person");
		lacks(store(), "d0:GS0 a ub:Student", "d0:GS0 ub:takesCourse d0:GC0");
	}

	@Test
	public void matInCutMain() throws IOException {
		UpdateSemanticsMatInCut.main(withArgs("lubm02.ru"));
		holds(store(), "ub:GraduateStudent rdfs:subClassOf ub:Student . d0:GS0 a ub:Student");
		lacks(store(), "ub:Student rdfs:subClassOf ub:Person", "d0:GS0 a ub:Person");
	}

	@Test
	public void matOutCutMain() throws IOException {
		UpdateSemanticsMatOutCut.main(withArgs("lubm02.ru"));
		holds(store(), "ub:Student rdfs:subClassOf ub:Person");
		lacks(store(), "ub:GraduateStudent rdfs:subClassOf ub:Student");
	}

	@Test
	public void red0Main() throws IOException {
		UpdateSemanticsRed0.main(withArgs("lubm01a.ru"));
		holds(store(), "d0:GS0 a ub:Professor , ub:GraduateStudent ; ub:takesCourse d0:GC0");
		lacks(store(), "d0:GS0 a ub:Student", "d0:H0 a ub:Person");
	}

	@Test
	public void red1Main() throws IOException {
		UpdateSemanticsRed1.main(new String[0]);
		holds("TDB/tdbReduce", "d0:GS0 a ub:Professor");
		lacks("TDB/tdbReduce", "d0:GS0 a ub:GraduateStudent", "d0:GS0 ub:takesCourse d0:GC0");
	}

	@Test
	public void red1bMain() throws IOException {
		UpdateSemanticsRed1b.main(new String[0]);
		holds("TDB/tdbReduce", "d0:GS0 a ub:Professor");
		lacks("TDB/tdbReduce", "d0:GS0 a ub:GraduateStudent", "d0:GS0 ub:takesCourse d0:GC0");
	}

	// The faults below are also met by the job tests: Mat1a's READ transaction (semMat1a), the
	// implicit store (semMat1b, mat1bMain), Mat2a.main (mat2aMain), Red1b (semRed1b) and SemALL.

	@Test
	public void committedStoreReopensWithItsTriples() throws IOException {
		TripleStore ts = new TripleStore(store());
		ts.init(UNIV, "RDF/XML");
		// The job runs on one TripleStore object, and a second object is then opened on the same
		// directory. That it sees the TBox (Person among the subclass keys) and the updated
		// triples shows the job's writes were committed to disk.
		new UpdateSemanticsMat0(ts).executeSemanticsMat0(UpdateFactory.create(UtilFunctions.readFile("src/Updates/lubm03.ru")));
		TripleStore reopened = new TripleStore(store());
		assertTrue(reopened.getOntTBox().getSubclassaxioms().containsKey(UB + "Person"));
		holds(store(), "d0:GS0 ub:teachingAssistantOf d0:GC0 ; a ub:Person");
		lacks(store(), "d0:GS0 ub:takesCourse d0:GC0");
	}

	@Test
	public void reduceDropsWhatSubpropertyChainsDerive() {
		// After reduce, the asserted facts remain while the types they entail are gone, for
		// example GS0 a Student, which GS0 a GraduateStudent entails.
		TripleStore ts = new TripleStore(store());
		ts.init(UNIV, "RDF/XML");
		ts.reduce();
		holds(store(), "d0:H0 ub:headOf d0:D0 . d0:FP0 a ub:FullProfessor . d0:GS0 a ub:GraduateStudent");
		lacks(store(), "d0:H0 a ub:Person", "d0:D0 a ub:Organization", "d0:FP0 a ub:Person", "d0:GS0 a ub:Student");
	}

	@Test
	public void readFileKeepsLineBreaks() throws IOException {
		// A SPARQL comment runs to the end of its line. If readFile dropped the line breaks,
		// everything after "#" would become comment and the DELETE would not parse with
		// takesCourse as its predicate.
		File ru = tmp.newFile("commented.ru");
		Files.write(ru.toPath(), ("PREFIX ub: <" + UB + ">\n# takes the courses away\n"
				+ "DELETE { ?x ub:takesCourse ?c }\nWHERE { ?x\nub:takesCourse ?c }\n").getBytes("UTF-8"));
		UpdateModify update = (UpdateModify) UpdateFactory.create(UtilFunctions.readFile(ru.getPath()))
				.getOperations().get(0);
		assertEquals(UB + "takesCourse", update.getDeleteQuads().get(0).getPredicate().getURI());
	}

	@Test
	public void createUpdateWritesTypedLiterals() {
		// model.contains matches on the literal with its datatype. The check therefore passes only
		// if createUpdate wrote the object as an xsd:int literal, not as a plain string.
		Literal age = ResourceFactory.createTypedLiteral("23", XSDDatatype.XSDint);
		Triple triple = Triple.create(NodeFactory.createURI(UB + "GS0"), NodeFactory.createURI(UB + "age"),
				age.asNode());
		Model model = ModelFactory.createDefaultModel();
		UpdateAction.execute(UtilFunctions.createUpdate("INSERT DATA { "
				+ UtilFunctions.createUpdate(Collections.singletonList(triple))), model);
		assertTrue(model.contains(null, null, age));
	}
}
