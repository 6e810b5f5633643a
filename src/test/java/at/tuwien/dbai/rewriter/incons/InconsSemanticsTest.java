package at.tuwien.dbai.rewriter.incons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.tuwien.dbai.rewriter.TripleStore;
import at.tuwien.dbai.rewriter.UpdateRewriter;
import at.tuwien.dbai.rewriter.UtilFunctions;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;
import com.hp.hpl.jena.vocabulary.RDF;

import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each semantics runs on a fresh materialized store inside a WRITE transaction, as the mains do;
 * the store is read before the abort.
 */
public class InconsSemanticsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private TripleStore ts;

	/** ann a GradStudent, takesCourse db, knows carl; carl teaches db; bob knows eve; eve knows dan */
	private static final String DATA = "src/Ontologies/DL15.ttl";
	private static final String INITIAL = "ann a GradStudent, ann a Person, ann a Student, ann knows carl, "
			+ "ann takesCourse db, bob knows eve, carl a Person, carl a Professor, carl teaches db, eve knows dan";

	private TripleStore store(String ontology) throws Exception {
		ts = new TripleStore(tmp.newFolder().getPath());
		ts.init(ontology, "TTL");
		ts.materialize();
		ts.getDataset().begin(ReadWrite.WRITE);
		return ts;
	}

	@After
	public void abort() {
		if (ts != null && ts.getDataset().isInTransaction())
			ts.getDataset().abort();
	}

	private static UpdateRequest update(String body) {
		return UpdateFactory.create("PREFIX : <http://example.org/> " + body);
	}

	private static UpdateRequest file(String path) throws Exception {
		return UpdateFactory.create(UtilFunctions.readFile(path));
	}

	/** The ABox facts of the store, e.g. "ann a Student", sorted. */
	private String facts() {
		Set<String> facts = new TreeSet<String>();
		StmtIterator it = ts.getDataset().getDefaultModel().listStatements();
		while (it.hasNext()) {
			Statement s = it.next();
			String p = s.getPredicate().equals(RDF.type) ? "a" : s.getPredicate().getLocalName();
			if (p.equals("a") || s.getPredicate().getNameSpace().equals("http://example.org/"))
				facts.add(s.getSubject().getLocalName() + " " + p + " " + s.getResource().getLocalName());
		}
		return String.join(", ", facts);
	}

	private boolean ask(Query query) {
		return QueryExecutionFactory.create(query, ts.getDataset()).execAsk();
	}

	// updateInc.ru (= DL15safe1.ru = UnivSmall1.ru):
	// DELETE {?x :knows ?y} INSERT {?x a :Professor . ?y a :Student} WHERE {?x :knows ?y}
	// ann (Student) and carl (Professor) clash with the data, eve is made both by two bindings.

	@Test
	public void braveInsertsAllAndDeletesClashingFactsForEveryBinding() throws Exception {
		store(DATA);
		ts.runUpdate(new BraveSemantics(ts).rewriteSemMat2Brave(file("src/Updates/DL15safe1.ru")));
		// bob, eve and dan have no optional takesCourse/teaches fact and are still promoted
		assertEquals("ann a Person, ann a Professor, bob a Person, bob a Professor, carl a Person, "
				+ "carl a Student, dan a Person, dan a Student, eve a Person, eve a Professor, eve a Student",
				facts());
	}

	@Test
	public void cautiousAskRefusesAClashAndRunsBraveWhenTheDeleteRemovesIt() throws Exception {
		store(DATA);
		assertTrue(ask(new CautiousAsk(ts).rewriteCautiousAskQuery(file("src/Updates/DL15safe1.ru"))));
		// DELETE {?x a :Student} INSERT {?x a :Professor} WHERE {?x :knows :carl}
		UpdateRequest update = file("src/Updates/DL15safe2.ru");
		assertFalse(ask(new CautiousAsk(ts).rewriteCautiousAskQuery(update)));
		ts.runUpdate(new BraveSemantics(ts).rewriteSemMat2Brave(update));
		assertEquals("ann a Person, ann a Professor, ann knows carl, bob knows eve, carl a Person, "
				+ "carl a Professor, carl teaches db, eve knows dan", facts());
	}

	@Test
	public void cautiousDropsTheBindingsWhoseInsertClashes() throws Exception {
		store(DATA);
		ts.runUpdate(new CautiousSemantics(ts).rewriteSemMat2Cautious(file("src/Updates/updateInc.ru")));
		assertEquals("ann a GradStudent, ann a Person, ann a Student, ann knows carl, ann takesCourse db, "
				+ "bob a Person, bob a Professor, carl a Person, carl a Professor, carl teaches db, "
				+ "dan a Person, dan a Student, eve a Person, eve a Professor, eve a Student", facts());
	}

	@Test
	public void faintHeartedDeletesForAllBindingsButDropsClashingInserts() throws Exception {
		store("src/Ontologies/UnivSmall.ttl");
		ts.runUpdate(new FaintHeartedSemantics(ts).rewriteSemMat2FaintHearted(file("src/Updates/UnivSmall1.ru")));
		assertEquals("ann a GradStudent, ann a Person, ann a Student, ann takesCourse db, "
				+ "bob a Person, bob a Professor, carl a Person, carl a Professor, carl teaches db, "
				+ "dan a Person, dan a Student, eve a Person, eve a Professor, eve a Student", facts());
	}

	@Test
	public void safeDropsTheBindingsThatClashWithEachOther() throws Exception {
		store("src/Ontologies/ABoxInc2.ttl");
		UpdateRequest update = file("src/Updates/updateInc.ru");
		SafeRewriting safe = new SafeRewriting(ts);
		assertTrue(ask(safe.rewriteIntrinsicAskQuery(update)));
		assertFalse(ask(safe.rewriteIntrinsicAskQuery(file("src/Updates/DL15safe2.ru"))));
		ts.runUpdate(safe.safeRewrite(update));
		assertEquals("ann a GradStudent, ann a Person, ann a Professor, ann a Student, ann takesCourse db, "
				+ "bob knows eve, carl a Person, carl a Professor, carl a Student, carl teaches db, eve knows dan",
				facts());
	}

	@Test
	public void mainsRunOnTheShippedData() throws Exception {
		for (String semantics : new String[] {"SemMat2Brave", "SemMat2Cautious", "SemMat2FaintHearted"})
			UpdateRewriter.main(new String[] {semantics, "tdb", tmp.newFolder().getPath(),
					"src/Ontologies/UnivSmall.ttl", "N3", "src/Updates/UnivSmall1.ru"});
		SafeRewriting.main(new String[0]);
	}

	@Test
	public void emptyClauseIsNotWritten() throws Exception {
		store(DATA);
		ts.runUpdate(new BraveSemantics(ts).rewriteSemMat2Brave(
				update("DELETE {?x a :Student} WHERE {?x :knows :carl}")));
		ts.runUpdate(new CautiousSemantics(ts).rewriteSemMat2Cautious(
				update("INSERT {?x a :Professor} WHERE {?x :knows ?y}")));
		// ann is no Student any more, so cautious promotes her too
		assertEquals("ann a Person, ann a Professor, ann knows carl, bob a Person, bob a Professor, bob knows eve, "
				+ "carl a Person, carl a Professor, carl teaches db, eve a Person, eve a Professor, eve knows dan",
				facts());
	}

	@Test
	public void constantDeleteSubjectsAndDeleteOnlyUpdatesParse() throws Exception {
		store(DATA);
		UpdateRequest deleteOnly = update("DELETE {?x a :Student} WHERE {?x :knows :carl}");
		assertFalse(ask(new CautiousAsk(ts).rewriteCautiousAskQuery(deleteOnly)));
		assertFalse(ask(new SafeRewriting(ts).rewriteIntrinsicAskQuery(deleteOnly)));
		// bob's Student fact does not remove ann's clash
		UpdateRequest constant = update("DELETE {:bob a :Student} INSERT {?x a :Professor} WHERE {?x :knows :carl}");
		assertTrue(ask(new CautiousAsk(ts).rewriteCautiousAskQuery(constant)));
		ts.runUpdate(new FaintHeartedSemantics(ts).rewriteSemMat2FaintHearted(constant));
		assertEquals(INITIAL, facts());
	}

	/** ann's Student fact, the one her promotion clashes with, is deleted by name */
	private static final String DELETE_ANN = "DELETE {:ann a :Student} INSERT {?x a :Professor} WHERE {?x :knows :carl}";

	@Test
	public void cautiousAskSeesAConstantDeleteRemoveTheClash() throws Exception {
		store(DATA);
		assertFalse(ask(new CautiousAsk(ts).rewriteCautiousAskQuery(update(DELETE_ANN))));
	}

	@Test
	public void faintHeartedInsertsWhereAConstantDeleteRemovesTheClash() throws Exception {
		store(DATA);
		ts.runUpdate(new FaintHeartedSemantics(ts).rewriteSemMat2FaintHearted(update(DELETE_ANN)));
		assertEquals("ann a Person, ann a Professor, ann knows carl, bob knows eve, carl a Person, "
				+ "carl a Professor, carl teaches db, eve knows dan", facts());
	}

	@Test
	public void safeAskJoinsTheTwoWhereCopiesOnlyOnTheSharedSubject() throws Exception {
		store(DATA);
		ts.runUpdate(update("INSERT DATA {:bob :age 3 . :eve :age 5}"));
		// eve would be a Professor through (eve, dan) and a Student through (bob, eve)
		assertTrue(ask(new SafeRewriting(ts).rewriteIntrinsicAskQuery(
				update("INSERT {?x a :Professor . ?y a :Student} WHERE {?x :knows ?y . ?x :age ?a}"))));
	}

	@Test
	public void rewriteSafeDropsTheBindingsThatClashWithEachOther() throws Exception {
		store(DATA);
		// updateInc.ru with ?x1 for ?y: a copy's fresh name must not be a name of the WHERE
		ts.runUpdate(new SafeRewriting(ts).rewriteSafe(update(
				"DELETE {?x :knows ?x1} INSERT {?x a :Professor . ?x1 a :Student} WHERE {?x :knows ?x1}")));
		assertEquals("ann a GradStudent, ann a Person, ann a Professor, ann a Student, ann takesCourse db, "
				+ "bob knows eve, carl a Person, carl a Professor, carl a Student, carl teaches db, eve knows dan",
				facts());
	}

	@Test
	public void rewriteSafeRenamesEveryVariableOfTheCopies() throws Exception {
		store(DATA);
		// the one binding (bob, eve, dan) clashes with no other
		ts.runUpdate(new SafeRewriting(ts).rewriteSafe(update(
				"INSERT {?x a :Professor . ?y a :Student} WHERE {?x :knows ?y . ?y :knows ?z}")));
		String promoted = "bob a Person, bob a Professor, bob knows eve, carl a Person, carl a Professor, carl teaches db, "
				+ "eve a Person, eve a Student, eve knows dan";
		assertEquals("ann a GradStudent, ann a Person, ann a Student, ann knows carl, ann takesCourse db, " + promoted,
				facts());
		// (ann, carl) and (bob, eve) clash with no other either
		ts.runUpdate(new SafeRewriting(ts).rewriteSafe(update(
				"INSERT {?x a :Professor . ?y a :Student} WHERE {FILTER(?y != :dan) ?x :knows ?y . ?x a :Person}")));
		assertEquals("ann a GradStudent, ann a Person, ann a Professor, ann a Student, ann knows carl, ann takesCourse db, "
				+ "bob a Person, bob a Professor, bob knows eve, carl a Person, carl a Professor, carl a Student, "
				+ "carl teaches db, eve a Person, eve a Student, eve knows dan", facts());
	}

	@Test
	public void safeRewritingTakesConstantSubjects() throws Exception {
		store(DATA);
		SafeRewriting safe = new SafeRewriting(ts);
		// carl would be a Student by name and a Professor through the binding (ann, carl)
		String carl = "INSERT {:carl a :Student . ?y a :Professor} WHERE {?x :knows ?y}";
		String bob = "INSERT {:bob a :Student . ?y a :Professor} WHERE {?x :knows ?y}";
		assertTrue(ask(safe.rewriteIntrinsicAskQuery(update(carl))));
		assertFalse(ask(safe.rewriteIntrinsicAskQuery(update(bob))));
		assertTrue(ask(safe.rewriteIntrinsicAskQuery(update("INSERT {:bob a :Student . :bob a :Professor} WHERE {?x :knows ?y}"))));
		assertFalse(ask(safe.rewriteIntrinsicAskQuery(update("INSERT {?y a :Professor} WHERE {?x :knows ?y}"))));
		// bob's and carl's clashes drop every binding
		ts.runUpdate(safe.safeRewrite(update("INSERT {:bob a :Student . :bob a :Professor} WHERE {?x :knows ?y}")));
		ts.runUpdate(safe.safeRewrite(update(carl)));
		assertEquals(INITIAL, facts());
		ts.runUpdate(safe.safeRewrite(update(bob)));
		assertEquals("ann a GradStudent, ann a Person, ann a Student, ann knows carl, ann takesCourse db, bob a Student, "
				+ "bob knows eve, carl a Person, carl a Professor, carl teaches db, dan a Professor, eve a Professor, "
				+ "eve knows dan", facts());
	}

	@Test
	public void cautiousBranchNeedsTheDisjointClassDeleted() throws Exception {
		store(DATA);
		// carl (Professor) would become a Student because a binding deletes his (absent) Student fact
		ts.runUpdate(new CautiousSemantics(ts).rewriteSemMat2Cautious(
				update("DELETE {?y a :Student} INSERT {?x a :Student} WHERE {?x :teaches ?c . ?y :teaches ?c}")));
		assertEquals(INITIAL, facts());
		// deleting his Professor fact lets him in
		ts.runUpdate(new CautiousSemantics(ts).rewriteSemMat2Cautious(
				update("DELETE {?x a :Professor} INSERT {?x a :Student} WHERE {?x :teaches :db}")));
		// no inserted class has a disjoint class: the WHERE stays as it was
		ts.runUpdate(new CautiousSemantics(ts).rewriteSemMat2Cautious(
				update("DELETE {?x :knows :carl} WHERE {?x :knows :carl}")));
		assertEquals("ann a GradStudent, ann a Person, ann a Student, ann takesCourse db, bob knows eve, "
				+ "carl a Person, carl a Student, eve knows dan", facts());
	}

	// the renamed WHERE copies keep every element, and constant subjects are checked

	private static final String BOB_PROFESSOR = "ann a GradStudent, ann a Person, ann a Student, ann knows carl, "
			+ "ann takesCourse db, bob a Person, bob a Professor, bob knows eve, carl a Person, carl a Professor, "
			+ "carl teaches db, eve knows dan";
	private static final String ANN_PROFESSOR = "ann a Person, ann a Professor, ann knows carl, bob knows eve, "
			+ "carl a Person, carl a Professor, carl teaches db, eve knows dan";

	/** The facts after the cautious or faint-hearted rewriting of the update, run on the initial data */
	private String fromStart(boolean cautious, String body) {
		ts.getDataset().abort();
		ts.getDataset().begin(ReadWrite.WRITE);
		UpdateRequest u = update(body);
		ts.runUpdate(cautious ? new CautiousSemantics(ts).rewriteSemMat2Cautious(u)
				: new FaintHeartedSemantics(ts).rewriteSemMat2FaintHearted(u));
		return facts();
	}

	@Test
	public void cautiousCopyKeepsFiltersBindsValuesSubqueriesAndPaths() throws Exception {
		store(DATA);
		// carl may become a Student only where a binding deletes his Professor fact, i.e. ?y is carl
		for (String where : new String[] {"?x :teaches ?c BIND(?x AS ?y)", "?x :teaches ?c VALUES ?y {:carl}",
				"FILTER(?c = :db) ?x :teaches ?c . ?y :teaches ?c", "?x :teaches ?c {SELECT ?y WHERE {?y :teaches ?d}}",
				"?x :teaches ?c . ?y :teaches/^:takesCourse/:knows ?x"})
			assertEquals(where, "ann a GradStudent, ann a Person, ann a Student, ann knows carl, ann takesCourse db, "
					+ "bob knows eve, carl a Person, carl a Student, eve knows dan",
					fromStart(true, "DELETE {?y a :Professor} INSERT {?x a :Student} WHERE {" + where + "}"));
	}

	@Test
	public void faintHeartedCopyKeepsValuesSubqueriesGraphsAndPaths() throws Exception {
		store(DATA);
		// bob is the only one who knows eve, and the only one whose acquaintance knows someone
		for (String where : new String[] {"?x :knows ?y VALUES ?y {:eve}", "?x :knows ?y {SELECT ?y WHERE {?y :knows ?z}}",
				"?x :knows/:knows ?y"})
			assertEquals(where, BOB_PROFESSOR, fromStart(false, "INSERT {?x a :Professor} WHERE {" + where + "}"));
		// the store has no named graph
		assertEquals(INITIAL, fromStart(false, "INSERT {?x a :Professor} WHERE {GRAPH :g {?x :knows ?y}}"));
	}

	@Test
	public void constantInsertAndDeleteSubjectsAreCheckedForClashes() throws Exception {
		store(DATA);
		String deleteKnowers = "DELETE {?x a :Student} INSERT {:ann a :Professor} WHERE {?x :knows :";
		assertFalse(ask(new CautiousAsk(ts).rewriteCautiousAskQuery(update(deleteKnowers + "carl}"))));
		assertTrue(ask(new CautiousAsk(ts).rewriteCautiousAskQuery(update(deleteKnowers + "eve}"))));
		String annProfessor = "INSERT {:ann a :Professor} WHERE {?x :knows :carl}";
		assertFalse(ask(new CautiousAsk(ts).rewriteCautiousAskQuery(update("DELETE {:ann a :Student} " + annProfessor))));
		assertTrue(ask(new CautiousAsk(ts).rewriteCautiousAskQuery(update("DELETE {:bob a :Student} " + annProfessor))));
		assertEquals(ANN_PROFESSOR, fromStart(false, deleteKnowers + "carl}"));
		assertEquals(ANN_PROFESSOR, fromStart(true, DELETE_ANN));
		for (boolean cautious : new boolean[] {true, false}) {
			// ann is a Student, bob is none
			assertEquals(INITIAL, fromStart(cautious, "INSERT {:ann a :Professor} WHERE {?x :knows :carl}"));
			assertEquals(BOB_PROFESSOR, fromStart(cautious, "INSERT {:bob a :Professor} WHERE {?x :knows :carl}"));
		}
	}
}
