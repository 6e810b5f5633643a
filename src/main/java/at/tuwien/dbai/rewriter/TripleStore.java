/*
 * Keeps an RDF ABox and the Ontology built from it, either in a TDB dataset on disk or in a model
 * held in memory; a second TDB dataset, when given, receives materialized triples and is the one
 * queries read. Data is loaded with init, completed by forward-chaining rule sets (RDFS
 * subproperty, subclass, domain and range, plus owl:inverseOf or schema transitivity in two
 * variants), optionally written out as N3, or shrunk by deleting triples the rest still entails.
 * Writing methods open a WRITE transaction only when none is open and commit only what they
 * opened, so a caller may wrap several calls in one transaction. The store's model is fetched
 * through model() at every use, because a TDB default model belongs to the transaction open when
 * it was taken.
 */
package at.tuwien.dbai.rewriter;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.InfModel;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.reasoner.Reasoner;
import com.hp.hpl.jena.reasoner.rulesys.GenericRuleReasoner;
import com.hp.hpl.jena.reasoner.rulesys.Rule;
import com.hp.hpl.jena.tdb.TDBFactory;
import com.hp.hpl.jena.update.UpdateAction;
import com.hp.hpl.jena.update.UpdateRequest;
import com.hp.hpl.jena.util.FileManager;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.openrdf.repository.sail.SailRepository;

/**
 * model() prefers the dataset over ontABox when both are set; when a constructor gets null
 * arguments neither is set and model() returns null.
 */
public class TripleStore {

	/** Namespace **/
	private String defaultNameSpace = "http://ontology.example/ns/sch#";

	/** TBox **/
	private Ontology ontTBox = null;

	/** ABox when there is no TDB dataset; a dataset's model is taken at each use (see model()) **/
	private Model ontABox = null;

	/** TDB Dataset **/
	private Dataset dataset = null;

	/** TDB Dataset for the second model **/
	private Dataset dataset2 = null;

	/** TDB directory **/
	private String directory = null;

	/** TDB directory for the second model **/
	private String dirStoreImp = null;

	/** OWLIM representation of the current tripleStore **/
	private SailRepository owlimRep = null;

	public SailRepository getOwlimRep() {
		return owlimRep;
	}

	public void setOwlimRep(SailRepository owlimRep) {
		this.owlimRep = owlimRep;
	}

	/**
	 * Sets nothing unless both dir and tbox are non-null; opens no transaction and takes the TBox
	 * as given.
	 */
	public TripleStore(String dir, Ontology tbox, boolean type_tdb)
			throws IOException {
		if (dir != null && tbox != null) {
			this.directory = dir;
			this.dataset = TDBFactory.createDataset(directory);
			this.ontTBox = tbox;
		}

	}

	/**
	 * The Ontology is built from the dataset's default model inside a write transaction that this
	 * constructor opens and commits.
	 */
	public TripleStore(String dir) {
		if (dir != null) {
			this.dataset = TDBFactory.createDataset(dir);
			boolean own = begin(dataset);
			this.ontTBox = new Ontology(model());
			commit(dataset, own);
		}

	}

	public TripleStore(Model m) {
		if (m != null) {
			this.ontABox = m;
			this.ontTBox = new Ontology(this.ontABox);
		}

	}

	/**
	 * The READ transaction stays open after construction, so begin() sees it and starts none; with
	 * readOnly false nothing is set up.
	 */
	public TripleStore(String dir, boolean readOnly) {
		if (dir != null) {
			if (readOnly == true) {
				this.dataset = TDBFactory.createDataset(dir);
				this.dataset.begin(ReadWrite.READ);
				this.ontTBox = new Ontology(model());
			}
		}

	}

	/**
	 * The Ontology comes from the first store only; any failure while opening either store is
	 * rethrown unchecked.
	 */
	public TripleStore(String dirExpStore, String dirImpStore) {

		try {
			if (dirExpStore != null && dirImpStore != null) {
				this.directory = dirExpStore;

				this.dirStoreImp = dirImpStore;
				this.dataset = TDBFactory.createDataset(directory);
				this.dataset2 = TDBFactory.createDataset(dirStoreImp);
				boolean own = begin(dataset);
				this.ontTBox = new Ontology(model());
				commit(dataset, own);
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Like the two-store constructor above, but the TBox is taken as given and no transaction is
	 * opened.
	 */
	public TripleStore(String dirExpStore, String dirImpStore, Ontology tbox)
			throws IOException {
		if (dirExpStore != null && dirImpStore != null && tbox != null) {
			this.directory = dirExpStore;
			this.dirStoreImp = dirImpStore;
			this.dataset = TDBFactory.createDataset(directory);
			this.dataset2 = TDBFactory.createDataset(dirStoreImp);
			this.ontTBox = tbox;
		}
	}

	/**
	 * No dataset is set, so model() returns this in-memory ontology model; the stream is closed by
	 * try-with-resources.
	 */
	public TripleStore(String abox, Ontology tbox) throws IOException {
		if (abox != null && tbox != null) {
			this.ontABox = ModelFactory.createOntologyModel();
			try (InputStream in = FileManager.get().open(abox)) {
			ontABox.read(in, defaultNameSpace);
			}
			this.ontTBox = tbox;
		}
	}

	/**
	 * The dataset's default model belongs to the transaction open when it is taken, so it is taken
	 * anew at each use.
	 */
	private Model model() {
		return dataset != null ? dataset.getDefaultModel() : ontABox;
	}

	/** Begins a WRITE transaction on ds unless one is open; returns whether it did. **/
	private boolean begin(Dataset ds) {
		// The isInTransaction check lets callers nest calls inside their own transaction; for a
		// null dataset (memory store) it yields false, so commit does nothing.
		boolean own = ds != null && !ds.isInTransaction();
		if (own)
			ds.begin(ReadWrite.WRITE);
		return own;
	}

	/** Commits and ends the transaction that begin(ds) opened. **/
	private void commit(Dataset ds, boolean own) {
		if (own) {
			ds.commit();
			ds.end();
		}
	}

	/**
	 * The Ontology is rebuilt from the whole model, so after two init calls, as in main, it covers
	 * both files.
	 */
	public void init(String filename, String lang) {
		boolean own = begin(dataset);
		FileManager.get().readModel(model(), filename, lang);
		this.ontTBox = new Ontology(model());
		commit(dataset, own);
	}

	/**
	 * Adds the transitive closures of subClassOf and subPropertyOf too, always into the store's
	 * own model; the second store is not used here.
	 */
	public void materializeTBox() {
		boolean own = begin(dataset);
		model().add(runRDFSABoxTBoxRules(model()));
		commit(dataset, own);
	}
	public void materialize(String dumpFileName) {
		// Both transactions are opened before the first model() call, and dump runs before commit
		// so it writes the triples just added.
		boolean own = begin(dataset), own2 = begin(dataset2);
		// Adding the inference model copies base and inferred triples; base triples already in
		// the ABox add nothing. With a second store, that store is emptied and gets everything.
		if (this.dataset2 == null) {
			model().add(runRDFSABoxRules(model()));
		} else {
			dataset2.getDefaultModel().removeAll();
			dataset2.getDefaultModel().add(runRDFSABoxRules(model()));
		}
		dump(dumpFileName);
		commit(dataset, own);
		commit(dataset2, own2);
	}

	public void materialize() {
		materialize(null);
	}

	/**
	 * Opens no transaction itself, so with a TDB dataset the caller must hold one, as main does;
	 * unlike materialize, the second store is not emptied first.
	 */
	public void materializeDBpedia(String dumpFileName) {
		if (this.dataset2 == null) {
			model().add(runDBpediaRules(model()));
		} else {
			dataset2.getDefaultModel().add(runDBpediaRules(model()));
		}
		dump(dumpFileName);
	}

	public void materializeDBpedia() {
		materializeDBpedia(null);
	}

	/**
	 * Writes the model that took the inferred triples, the second store if there is one, as N3 to
	 * the named file; nothing without a name. A failure while writing is printed.
	 */
	private void dump(String dumpFileName) {
		if(dumpFileName!=null && !dumpFileName.isEmpty())
		{
			try (OutputStream os = new FileOutputStream(dumpFileName)) {
			(this.dataset2 == null ? model() : dataset2.getDefaultModel()).write(os, "N3");
			}
			catch(Exception ex){ ex.printStackTrace(); }
		}
	}

	public Dataset getDataset() {
		return this.dataset;
	}
	public Dataset getDataset2() {
		return this.dataset2;
	}

	public void setDataset(Dataset dataset) {
		this.dataset = dataset;
	}

	public Ontology getOntTBox() {
		return ontTBox;
	}

	/**
	 * The schema comes from model() while the triples reasoned over come from the argument, which
	 * naiveReduce passes as a reduced graph. Example: with (hasParent rdfs:domain Person) in the
	 * store and (a hasParent b) in the argument, rule3 yields (a rdf:type Person).
	 */
	public InfModel runRDFSABoxRules(Model ontABox) {
		String rule1 = "[rule1: (?P <" + RDFS.subPropertyOf.getURI()
				+ "> ?Q), (?S ?P ?O) -> (?S, ?Q, ?O)]";
		String rule2 = "[rule2: (?C <" + RDFS.subClassOf.getURI()
				+ "> ?D), (?S <" + RDF.type.getURI()
				+ "> ?C) -> (?S, <" + RDF.type.getURI()
				+ ">, ?D)]";
		String rule3 = "[rule3: (?P <" + RDFS.domain.getURI()
				+ "> ?C), (?S ?P ?O) -> (?S, <" + RDF.type.getURI()
				+ "> , ?C)]";
		String rule4 = "[rule4: (?P <" + RDFS.range.getURI()
				+ "> ?C), (?S ?P ?O) -> (?O, <" + RDF.type.getURI()
				+ "> , ?C)]";
		List<Rule> rules = new ArrayList<Rule>();
		rules.add(Rule.parseRule(rule1));
		rules.add(Rule.parseRule(rule2));
		rules.add(Rule.parseRule(rule3));
		rules.add(Rule.parseRule(rule4));

		Reasoner ruleReasoner = new GenericRuleReasoner(rules);
		// Only the store's schema triples (subPropertyOf, subClassOf, domain, range) are bound, so
		// the deductions model lists every triple derived from the given ABox, even one the store
		// already holds.
		Model tbox = ModelFactory.createDefaultModel();
		for (Property p : new Property[] { RDFS.subPropertyOf, RDFS.subClassOf, RDFS.domain, RDFS.range })
			tbox.add(model().listStatements(null, p, (RDFNode) null));
		ruleReasoner = ruleReasoner.bindSchema(tbox);
		return ModelFactory
				.createInfModel(ruleReasoner, ontABox);
	}

	/**
	 * Adds rule5 for owl:inverseOf: (p owl:inverseOf q) and (a p b) give (b q a). The whole model,
	 * not just the schema triples, is bound as schema.
	 */
	public InfModel runDBpediaRules(Model ontABox) {
		String rule1 = "[rule1: (?P <" + RDFS.subPropertyOf.getURI()
				+ "> ?Q), (?S ?P ?O) -> (?S, ?Q, ?O)]";
		String rule2 = "[rule2: (?C <" + RDFS.subClassOf.getURI()
				+ "> ?D), (?S <" + RDF.type.getURI()
				+ "> ?C) -> (?S, <" + RDF.type.getURI()
				+ ">, ?D)]";
		String rule3 = "[rule3: (?P <" + RDFS.domain.getURI()
				+ "> ?C), (?S ?P ?O) -> (?S, <" + RDF.type.getURI()
				+ "> , ?C)]";
		String rule4 = "[rule4: (?P <" + RDFS.range.getURI()
				+ "> ?C), (?S ?P ?O) -> (?O, <" + RDF.type.getURI()
				+ "> , ?C)]";
		String rule5 = "[rule5: (?P <" + OWL.inverseOf.getURI()
				+ "> ?Q), (?S ?P ?O) -> (?O ?Q ?S)]";
		List<Rule> rules = new ArrayList<Rule>();
		rules.add(Rule.parseRule(rule1));
		rules.add(Rule.parseRule(rule2));
		rules.add(Rule.parseRule(rule3));
		rules.add(Rule.parseRule(rule4));
		rules.add(Rule.parseRule(rule5));

		Reasoner ruleReasoner = new GenericRuleReasoner(rules);
		ruleReasoner = ruleReasoner.bindSchema(model());
		return ModelFactory
				.createInfModel(ruleReasoner, ontABox);
	}

	/**
	 * Rules 5 and 6 make subPropertyOf and subClassOf transitive, so (A subClassOf B) and (B
	 * subClassOf C) also yield (A subClassOf C) in the schema itself.
	 */
	public Model runRDFSABoxTBoxRules(Model ontABox) {
		String rule1 = "[rule1: (?P <" + RDFS.subPropertyOf.getURI()
				+ "> ?Q), (?S ?P ?O) -> (?S ?Q ?O)]";
		String rule2 = "[rule2: (?C <" + RDFS.subClassOf.getURI()
				+ "> ?D), (?S <" + RDF.type.getURI()
				+ "> ?C) -> (?S <" + RDF.type.getURI()
				+ "> ?D)]";
		String rule3 = "[rule3: (?P <" + RDFS.domain.getURI()
				+ "> ?C), (?S ?P ?O) -> (?S <" + RDF.type.getURI()
				+ ">  ?C)]";
		String rule4 = "[rule4: (?P <" + RDFS.range.getURI()
				+ "> ?C), (?S ?P ?O) -> (?O <" + RDF.type.getURI()
				+ "> ?C)]";
		String rule5 = "[rule5: (?P <" + RDFS.subPropertyOf.getURI()
				+ "> ?Q), (?Q <" + RDFS.subPropertyOf.getURI()
				+ "> ?R) -> (?P <" + RDFS.subPropertyOf.getURI()
				+ "> ?R)]";
		String rule6 = "[rule6: (?C <" + RDFS.subClassOf.getURI()
				+ "> ?D), (?D <" + RDFS.subClassOf.getURI()
				+ "> ?E) -> (?C <" + RDFS.subClassOf.getURI()
				+ "> ?E)]";
		List<Rule> rules = new ArrayList<Rule>();
		rules.add(Rule.parseRule(rule1));
		rules.add(Rule.parseRule(rule2));
		rules.add(Rule.parseRule(rule3));
		rules.add(Rule.parseRule(rule4));
		rules.add(Rule.parseRule(rule5));
		rules.add(Rule.parseRule(rule6));

		Reasoner ruleReasoner = new GenericRuleReasoner(rules);
		ruleReasoner = ruleReasoner.bindSchema(model());
		return ModelFactory
				.createInfModel(ruleReasoner, ontABox);
	}

	// removes every ABox axiom that is still entailed by the rest of the ABox
	public void naiveReduce() {
		// A triple found redundant stays deleted while later ones are tested, so of two triples
		// that each imply the other only the first tested is dropped. Example: with C subClassOf
		// D, testing (a type D) first removes it since (a type C) implies it; (a type C) is then
		// not implied and is put back.
		List<Triple> triples = ontTBox.getAboxAxioms();
		Graph g = model().getGraph();
		List<Triple> markedTriples = new ArrayList<Triple>();
		int i = 0;
		for (Triple triple : triples) {

			System.out.println("processing " + i + " triple");
			g.delete(triple);
			Model model = ModelFactory.createModelForGraph(g);
			InfModel infModel = runRDFSABoxRules(model);
			Graph infGraph = infModel.getGraph();

			if (infGraph.contains(triple) == false) {
				g.add(triple);
			}

			else {
				System.out.println(triple.toString() + "added to marked triples...");
				markedTriples.add(triple);
			}

			i++;
		}
		
		System.out.println("deleting all marked triples now...");
		
		for(Triple triple:markedTriples)
		{
			g.delete(triple);
		}

		// A new model over the same reduced graph, with the Ontology rebuilt so getOntTBox
		// reflects the removals.
		ontABox = ModelFactory.createModelForGraph(g);
		ontTBox = new Ontology(ontABox);

	}

	/**
	 * The WHERE is matched in full before any delete, and each branch binds only its own
	 * variables, so each template triple is deleted only for its branch: a type implied by a
	 * strict superclass, by a property's domain, or by its range (through subproperty and subclass
	 * paths), and a property triple implied by a strict subproperty triple.
	 */
	public void reduce() {
		String update = "DELETE {?S1 a ?D1. ?S2 a ?C2. ?S3 ?Q3 ?O3. ?O4 a ?C4.} WHERE {"
				+ "{ ?C1 (rdfs:subClassOf)+ ?D1. ?S1 a ?C1. } "
				+ "UNION { ?P2 (rdfs:subPropertyOf*/rdfs:domain/rdfs:subClassOf*) ?C2. ?S2 ?P2 ?O2.} "
				+ "UNION { ?P3 (rdfs:subPropertyOf)+ ?Q3. ?S3 ?P3  ?O3. } "
				+ "UNION { ?P4 (rdfs:subPropertyOf*/rdfs:range/rdfs:subClassOf*) ?C4. ?S4 ?P4 ?O4. }}";
		runUpdate(UtilFunctions.createUpdate(update));

	}

	/**
	 * Opens no transaction; with a TDB dataset the caller must hold one.
	 */
	public void removeTriples(List<Triple> remTriples) {
		for (Triple triple : remTriples) {
			model().getGraph().delete(triple);
		}
	}

	public void addTriples(List<Triple> insTriples) {
		for (Triple triple : insTriples) {
			model().getGraph().add(triple);
		}
	}

	/**
	 * Unlike runUpdate2, which runs the update in whatever transaction the caller holds, this one
	 * opens and commits its own when none is open.
	 */
	public void runUpdate(UpdateRequest update) {
		boolean own = begin(dataset);
		UpdateAction.execute(update, model());
		commit(dataset, own);
	}

	/**
	 * Empties the default graph, schema triples included; ontTBox is not rebuilt.
	 */
	public void clear() {
		runUpdate(UtilFunctions.createUpdate("CLEAR DEFAULT;"));
	}

	public void runUpdate2(UpdateRequest update) {
		UpdateAction.execute(update, model());
	}

	/**
	 * Pulls every solution and discards it, closing the execution in finally; the second store is
	 * queried when set.
	 */
	public void runQuery(String queryString) {
		if (this.dataset2 == null) {
			Query query = QueryFactory.create(queryString);
			QueryExecution qexec = QueryExecutionFactory.create(query,
					this.dataset);
			ResultSet results = null;

			try {
				results = qexec.execSelect();
				while (results.hasNext()) {

					results.nextSolution();
				}
			} finally {
				qexec.close();
			}

		} else {
			Query query = QueryFactory.create(queryString);
			QueryExecution qexec = QueryExecutionFactory.create(query,
					this.dataset2);
			ResultSet results = null;

			try {
				results = qexec.execSelect();
				while (results.hasNext()) {

					results.nextSolution();
				}
			} finally {
				qexec.close();
			}

		}
	}

	/**
	 * The execution is not closed here; the result set must be read while the caller's transaction
	 * is open, as main does under READ.
	 */
	public ResultSet getResultsFromQuery(String queryString) {
		if (this.dataset2 == null) {
			Query query = QueryFactory.create(queryString);
			QueryExecution qexec = QueryExecutionFactory.create(query,
					this.dataset);

			return qexec.execSelect();

		} else {
			Query query = QueryFactory.create(queryString);
			QueryExecution qexec = QueryExecutionFactory.create(query,
					this.dataset2);

			return qexec.execSelect();

		}
	}

	public static void main(String[] args) throws IOException {

		TripleStore ts = new TripleStore("./TDB/tdbMat3");
		System.out.println("Initialization started...");
		// Clearing first means only the two files loaded next are in the store.
		ts.clear();
		ts.init("src/Ontologies/dbpedia_2014.owl", "RDF/XML");
		ts.init("src/Ontologies/context2.ttl","N3");
		Dataset ds = ts.getDataset();
		// materializeDBpedia opens no transaction, so this WRITE transaction wraps it.
		ds.begin(ReadWrite.WRITE);
		ts.materializeDBpedia();
		ds.commit();
		ds.end();
		
		ds.begin(ReadWrite.READ);
		// Lists individuals typed with two classes declared owl:disjointWith, that is, type
		// conflicts left after materialization.
		String queryString = "SELECT ?subject ?type ?type2 \nWHERE { \n"
				+ "?subject a ?type . \n"
				+ "?subject a ?type2 . \n"
				+ "?type <http://www.w3.org/2002/07/owl#disjointWith> ?type2 . } \n";
		ResultSet rs = ts.getResultsFromQuery(queryString);
		
		while (rs.hasNext()) {
			System.out.println(rs.next());
		}
		ds.end();

	}

}
