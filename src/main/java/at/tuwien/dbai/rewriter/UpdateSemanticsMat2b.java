/*
 * Applies an update whose first operation has to be a DELETE/INSERT ... WHERE modify, after
 * rewriting its templates against the TBox of a TripleStore. The delete template goes through
 * rewrite_caus with blank nodes turned into variables, and the insert template goes through
 * rewrite_eff. The rewritten delete triples that the original lacks are stored in
 * newDelRewTriples, and new variables are stored in freeVars; visit(ElementGroup) reads both while
 * the WHERE pattern is walked. The assembled text is then parsed and run in a write transaction.
 */
package at.tuwien.dbai.rewriter;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.sparql.algebra.op.OpBGP;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.Quad;
import com.hp.hpl.jena.sparql.modify.request.UpdateModify;
import com.hp.hpl.jena.sparql.syntax.ElementAssign;
import com.hp.hpl.jena.sparql.syntax.ElementBind;
import com.hp.hpl.jena.sparql.syntax.ElementData;
import com.hp.hpl.jena.sparql.syntax.ElementDataset;
import com.hp.hpl.jena.sparql.syntax.ElementExists;
import com.hp.hpl.jena.sparql.syntax.ElementFilter;
import com.hp.hpl.jena.sparql.syntax.ElementGroup;
import com.hp.hpl.jena.sparql.syntax.ElementMinus;
import com.hp.hpl.jena.sparql.syntax.ElementNamedGraph;
import com.hp.hpl.jena.sparql.syntax.ElementNotExists;
import com.hp.hpl.jena.sparql.syntax.ElementOptional;
import com.hp.hpl.jena.sparql.syntax.ElementPathBlock;
import com.hp.hpl.jena.sparql.syntax.ElementService;
import com.hp.hpl.jena.sparql.syntax.ElementSubQuery;
import com.hp.hpl.jena.sparql.syntax.ElementTriplesBlock;
import com.hp.hpl.jena.sparql.syntax.ElementUnion;
import com.hp.hpl.jena.sparql.syntax.ElementVisitor;
import com.hp.hpl.jena.sparql.syntax.ElementWalker;
import com.hp.hpl.jena.update.Update;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Rewrites the DELETE and INSERT parts of an update by cause and effect. The
 * triples added to the delete part by the rewriting are put into the WHERE
 * part as a UNION inside an OPTIONAL clause.
 */
public class UpdateSemanticsMat2b implements ElementVisitor {
	/**
	 * Supplies the TBox for rewriting and the dataset and update runner for execution.
	 */
	private TripleStore tripleStore;


	public UpdateSemanticsMat2b(TripleStore tripleStore) {
		this.tripleStore = tripleStore;
	}

	/**
	 * Rewrites the update, times the rewriting alone and then applies the result.
	 */
	public void executeSemanticsMat2b(UpdateRequest update) {
		Stopwatch sw = new Stopwatch();
		sw.start();
		String strUpdate = "";
		// freeVars is not reset here. visit(ElementGroup) needs both lists, so clearing this one
		// keeps an old freeVars from adding anything to an update without a delete part.
		newDelRewTriples = null;

		List<Update> updates = update.getOperations();
		UpdateModify updateMod = (UpdateModify) updates.get(0);

		List<Quad> deleteQuads = updateMod.getDeleteQuads();
		List<Quad> insertQuads = updateMod.getInsertQuads();

		CauseEffectRewriter rewriter = new CauseEffectRewriter(
				tripleStore.getOntTBox());

		if (deleteQuads != null && deleteQuads.size() != 0) {
			List<Triple> deleteTriples = UtilFunctions.convertQuadToTriples(deleteQuads);
			BasicPattern bgpDelete = BasicPattern
					.wrap(deleteTriples);
			Set<List<Triple>> rewDelete = rewriter.rewrite_caus(new OpBGP(
					bgpDelete));

			List<Triple> rewDeletef = rewriter.blankNodesToVars(UtilFunctions
					.flatten(rewDelete));

			strUpdate += "DELETE { "
					+ UtilFunctions.createUpdate(rewDeletef);

			setVarsInWhere(getFreeVariables(bgpDelete.getList(), rewDeletef));
			// Both lists must be filled before the WHERE walk below, which reads them.
			setNewTriples(rewDeletef, deleteTriples);
			
		}

		if (insertQuads != null && insertQuads.size() != 0) {
			BasicPattern bgpInsert = BasicPattern
					.wrap(UtilFunctions.convertQuadToTriples(insertQuads));
			Set<List<Triple>> rewInsert = rewriter.rewrite_eff(new OpBGP(
					bgpInsert));

			List<Triple> rewInsertf = UtilFunctions.flatten(rewInsert);

			strUpdate += "INSERT { " + UtilFunctions.createUpdate(rewInsertf);
		}
		
		// Each visited group overwrites whereClause, so the last group reached decides the WHERE
		// part.
		ElementWalker.walk(updateMod.getWherePattern(), this);

		strUpdate += "WHERE " + whereClause.toString();

		// Stopped before parsing and execution, so the time covers the rewriting only.
		sw.stop();
		System.out.println(sw.getTime() + "ms needed for rewriting update.");
		System.out.println("Rewritten update:\n " +  strUpdate);
		UpdateRequest updateReq = UtilFunctions.createUpdate(strUpdate);

		Dataset ds = tripleStore.getDataset();
    	// The update runs between begin(WRITE) and commit, and end releases the transaction.
    	ds.begin(ReadWrite.WRITE);
    	tripleStore.runUpdate(updateReq);
		ds.commit();
		ds.end();
		

	}
	
	/**
	 * Stays null when the rewriting adds no triple; it is never left as an empty list.
	 */
	private List<Triple> newDelRewTriples = null;
	
	public List<Triple> getNewDelRewTriples() {
		return newDelRewTriples;
	}
	
	/**
	 * Appends each rewritten triple that the original delete part lacks, compared by Triple
	 * equality. For example, original {?x a :Prof} rewritten to {?x a :Prof . ?x a :Staff} adds
	 * only {?x a :Staff}. The list is dropped when the next update starts.
	 */
	private void setNewTriples(List<Triple> rewDeletef, List<Triple> deleteTriples) {
		for (Triple rewTriple : rewDeletef) {
			if (!deleteTriples.contains(rewTriple)) {
				// The list is created on the first new triple, so it is either null or non-empty.
				if (newDelRewTriples == null) {
					newDelRewTriples = new ArrayList<Triple>();
					newDelRewTriples.add(rewTriple);
				}
				else
					newDelRewTriples.add(rewTriple);
			}
		}
	}

	/**
	 * Example: delete {?x a :Prof} rewritten to {?x a :Prof . ?x :worksFor ?d} yields [?d]; a
	 * variable repeated in new triples is listed once per occurrence.
	 */
	private List<Node> getFreeVariables(List<Triple> deleteBGPs,
			List<Triple> rewDeleteBGPs) {
		List<Node> freeVars = new ArrayList<Node>();

		List<Node> delVars = getVariables(deleteBGPs);
		List<Node> rewDelVars = getVariables(rewDeleteBGPs);

		for (Node var : rewDelVars)
			if (!delVars.contains(var))
				freeVars.add(var);

		return freeVars;
	}

	/**
	 * Reads subjects and objects only, with duplicates kept.
	 */
	private List<Node> getVariables(List<Triple> triples) {
		List<Node> vars = new ArrayList<Node>();

		for (Triple triple : triples) {
			if (triple.getSubject().isVariable())
				vars.add(triple.getSubject());

			if (triple.getObject().isVariable())
				vars.add(triple.getObject());

		}

		return vars;
	}

	private List<Node> freeVars = new ArrayList<Node>();
	private ElementGroup whereClause;

	public List<Node> getVarsInWhere() {
		return freeVars;
	}

	public void setVarsInWhere(List<Node> freeVars) {
		this.freeVars = freeVars;
	}

	/**
	 * Loads the ontology as RDF/XML into the store at this path without clearing it first,
	 * materializes it and runs one update; the printed time covers rewriting and execution.
	 */
	public static void main(String[] args) throws IOException {
		/* ----------------- UPDATE2B ------------------------------ */
		TripleStore ts2b = new TripleStore("./TDB/tdbMat22");

		ts2b.init("src/Ontologies/universityRDFS.owl", "RDF/XML");
		ts2b.materialize();

		UpdateRequest update = UpdateFactory.create(UtilFunctions
				.readFile("src/Updates/lubm01a.ru"));

		UpdateSemanticsMat2b test = new UpdateSemanticsMat2b(ts2b);

		Stopwatch sw = new Stopwatch();
		sw.start();
		test.executeSemanticsMat2b(update);

		sw.stop();
		System.out.println(sw.getTime() + "ms needed for update");

	}

	@Override
	public void visit(ElementTriplesBlock el) {
	}

	@Override
	public void visit(ElementPathBlock el) {
	}

	@Override
	public void visit(ElementFilter el) {
	}

	@Override
	public void visit(ElementAssign el) {
	}

	@Override
	public void visit(ElementBind el) {
	}

	@Override
	public void visit(ElementData el) {
	}

	@Override
	public void visit(ElementUnion el) {
	}

	@Override
	public void visit(ElementOptional el) {
	}

	@Override
	public void visit(ElementGroup el) {
		ElementGroup orig = new ElementGroup();
		// The visited group is kept whole as the first member, and the OPTIONAL part is appended
		// after it.
		orig.addElement(el);

		// The OPTIONAL is added only when the rewriting brought in new triples and at least one
		// new variable; new triples that use only existing variables leave the WHERE part
		// unchanged.
		if (getNewDelRewTriples() != null && getVarsInWhere().size() != 0) {
			ElementGroup outerGroup = new ElementGroup();
			ElementUnion union = null;
			ElementTriplesBlock tripleBlock = null;
			
				
				union = new ElementUnion();

			
				// Each new triple gets its own block, so any single one can match. Example: {?x a
				// :Staff} and {?x :worksFor ?d} give {?x a :Staff} UNION {?x :worksFor ?d}.
				for (Triple triple : getNewDelRewTriples()) {
					tripleBlock = new ElementTriplesBlock();
				
					tripleBlock.addTriple(triple);
					union.addElement(tripleBlock);
				}
			
				outerGroup.addElement(union);
				
				// Under OPTIONAL, solutions of the original pattern are kept even when no new
				// triple matches; where one does match, its variables are bound.
				ElementOptional elemOptional = new ElementOptional(outerGroup);
				

				orig.addElement(elemOptional);

		}
		this.whereClause = orig;
	}

	@Override
	public void visit(ElementDataset el) {
	}

	@Override
	public void visit(ElementNamedGraph el) {
	}

	@Override
	public void visit(ElementExists el) {
	}

	@Override
	public void visit(ElementNotExists el) {
	}

	@Override
	public void visit(ElementMinus el) {
	}

	@Override
	public void visit(ElementService el) {
	}

	@Override
	public void visit(ElementSubQuery el) {
	}
}
