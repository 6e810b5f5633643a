/*
 * Tests the "sesame" back end of UpdateRewriter. One test runs SemMat2 in a child JVM on a
 * two-statement ontology and a DELETE/INSERT update, then reopens the native store and compares
 * the typed facts in the example namespace. The other checks that a semantics the back end does
 * not run leaves the store directory uncreated.
 */
package at.tuwien.dbai.rewriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.openrdf.model.Statement;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryResult;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.sail.nativerdf.NativeStore;

public class UpdateRewriterSesameTest {

	private static final String U = "http://example.org/univ#";

	@Test
	public void sesameStoreTakesTheUpdateWithItsRdfsEntailments() throws Exception {
		File dir = Files.createTempDirectory("sesame").toFile();
		File owl = new File(dir, "onto.owl");
		File ru = new File(dir, "update.ru");
		// The ontology says GradStudent is a subclass of Student and alice is a GradStudent, so
		// with RDFS inference alice is also a Student.
		Files.write(owl.toPath(), ("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
				+ " xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\">"
				+ "<rdf:Description rdf:about=\"" + U + "GradStudent\"><rdfs:subClassOf rdf:resource=\"" + U + "Student\"/></rdf:Description>"
				+ "<rdf:Description rdf:about=\"" + U + "alice\"><rdf:type rdf:resource=\"" + U + "GradStudent\"/></rdf:Description>"
				+ "</rdf:RDF>").getBytes("UTF-8"));
		// The update deletes alice's GradStudent type and inserts bob as a GradStudent.
		Files.write(ru.toPath(), ("PREFIX u: <" + U + "> "
				+ "DELETE { ?x a u:GradStudent } INSERT { u:bob a u:GradStudent } WHERE { ?x a u:GradStudent }\n").getBytes("UTF-8"));
		File store = new File(dir, "store");
		// UpdateRewriter leaves its store open, so it runs in a JVM of its own.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), UpdateRewriter.class.getName(), "SemMat2", "sesame",
				store.getPath(), owl.getPath(), "RDF/XML", ru.getPath()).redirectErrorStream(true)
				.redirectOutput(new File(dir, "log")).start();
		// The child's output goes to the log file in the temporary directory, and the test needs
		// exit status 0.
		assertEquals(0, p.waitFor());

		// Opened without an inferencer, so only what the job stored is read. bob's Student type
		// appearing and alice's inferred Student type being gone both come from the store's own
		// RDFS handling.
		SailRepository repo = new SailRepository(new NativeStore(store));
		repo.initialize();
		RepositoryConnection con = repo.getConnection();
		Set<String> typed = new HashSet<String>();
		RepositoryResult<Statement> it = con.getStatements(null, null, null, true);
		while (it.hasNext()) {
			Statement s = it.next();
			// Only facts whose predicate local name is "type" and whose subject and object are
			// both in U are kept, with U stripped. For example u:bob rdf:type u:Student becomes
			// "bob Student", while the subClassOf triple is left out.
			if (s.getSubject().stringValue().startsWith(U) && s.getObject().stringValue().startsWith(U)
					&& s.getPredicate().getLocalName().equals("type"))
				typed.add(s.getSubject().stringValue().substring(U.length()) + " " + s.getObject().stringValue().substring(U.length()));
		}
		con.close();
		repo.shutDown();
		Set<String> expected = new HashSet<String>();
		expected.add("bob GradStudent");
		expected.add("bob Student");
		assertEquals(expected, typed);
	}

	@Test
	public void sesameStoreWithAnotherSemanticsRunsNothing() throws Exception {
		File store = new File(Files.createTempDirectory("sesame").toFile(), "store");
		UpdateRewriter.main(new String[] { "Simple", "sesame", store.getPath(), "src/Ontologies/universityRDFS.owl",
				"RDF/XML", "src/Updates/lubm03.ru" });
		// The directory not existing shows the Simple semantics on the sesame back end never
		// opened a store.
		assertFalse(store.exists());
	}
}
