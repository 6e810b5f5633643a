/*
 * Rewrites the first operation of a SPARQL update, which has to be a DELETE/INSERT ... WHERE
 * modify, against the ontology TBox of a TripleStore, and can apply the result. The delete
 * template is expanded with rewrite_caus and its blank nodes are turned into variables; the insert
 * template is expanded with rewrite_eff. Variables that the delete expansion adds are kept in
 * freeVars, which visit(ElementGroup) reads during the WHERE walk to build whereClause, so the
 * templates must be handled before the walk. The parts are joined as update text and parsed again:
 * rewriteSemMat2a returns that request and keeps the parts for the getters, while
 * executeSemanticsMat2a runs it inside a write transaction.
 */
package at.tuwien.dbai.rewriter;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.sparql.algebra.op.OpBGP;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.Quad;
import com.hp.hpl.jena.sparql.core.Var;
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
 * Rewrites the DELETE and INSERT parts of an update by cause and effect. Every
 * variable that appears only in the rewritten delete part is bound in the
 * WHERE part by a UNION of the three positions it can take in a triple.
 */
public class UpdateSemanticsMat2a implements ElementVisitor {
	/**
	 * Supplies the TBox for rewriting and, when executing, the dataset and the update runner.
	 */
	private TripleStore tripleStore;
	/**
	 * Set only by rewriteSemMat2a; stays null before the first call and keeps the previous value
	 * when an update has no delete part.
	 */
	private List<Triple> rewDelete;
	private List<Triple> rewInsert;
	private ElementGroup rewWhere;

	public UpdateSemanticsMat2a(TripleStore tripleStore) {
		this.tripleStore = tripleStore;
	}

	/**
	 * Builds the rewritten update as text and parses it, storing the rewritten delete, insert and
	 * WHERE parts along the way; nothing is written to the store.
	 */
	public UpdateRequest rewriteSemMat2a(UpdateRequest update) {
		String strUpdate = "";
		// Reset first so that the WHERE walk never sees free variables from an earlier update.
		setVarsInWhere(new ArrayList<Node>());

		List<Update> updates = update.getOperations();
		// Only the first operation is read. An operation of another kind, such as INSERT DATA,
		// makes this cast throw ClassCastException.
		UpdateModify updateMod = (UpdateModify) updates.get(0);

		List<Quad> deleteQuads = updateMod.getDeleteQuads();
		List<Quad> insertQuads = updateMod.getInsertQuads();

		CauseEffectRewriter rewriter = new CauseEffectRewriter(
				tripleStore.getOntTBox());

		if (deleteQuads != null && deleteQuads.size() != 0) {
			BasicPattern bgpDelete = BasicPattern
					.wrap(UtilFunctions.convertQuadToTriples(deleteQuads));
			Set<List<Triple>> rewDelete = rewriter.rewrite_caus(new OpBGP(
					bgpDelete));

			// Only the delete template has its blank nodes replaced by variables; the insert
			// template below keeps them.
			List<Triple> rewDeletef = rewriter.blankNodesToVars(UtilFunctions
					.flatten(rewDelete));
			
			setRewDelete(rewDeletef);
			
			strUpdate += "DELETE { "
					+ UtilFunctions.createUpdate(rewDeletef);

			// Example: delete {?x a :Prof} rewritten to {?x a :Prof . ?x :teaches ?v} gives delete
			// variables [?x] and rewritten ones [?x, ?x, ?v], so the free list is [?v].
			setVarsInWhere(getFreeVariables(bgpDelete.getList(), rewDeletef));
		}

		if (insertQuads != null && insertQuads.size() != 0) {
			BasicPattern bgpInsert = BasicPattern
					.wrap(UtilFunctions.convertQuadToTriples(insertQuads));
			Set<List<Triple>> rewInsert = rewriter.rewrite_eff(new OpBGP(
					bgpInsert));

			List<Triple> rewInsertf = UtilFunctions.flatten(rewInsert);
			
			setRewInsert(rewInsertf);
			
			strUpdate += "INSERT { " + UtilFunctions.createUpdate(rewInsertf);
		}
		
		// Each ElementGroup the walker visits overwrites whereClause, so the last group reached
		// decides the WHERE part.
		ElementWalker.walk(updateMod.getWherePattern(), this);

		setRewWhere(whereClause);
		
		strUpdate += "WHERE " + whereClause.toString();

		System.out.println("The rewritten update:\n " + strUpdate);
		// The concatenated text is parsed again into a request.
		return UtilFunctions.createUpdate(strUpdate);
	}
	
	/**
	 * Same rewriting as rewriteSemMat2a without storing the parts. The stopwatch stops before
	 * parsing and running, so the printed time covers the rewriting only.
	 */
	public void executeSemanticsMat2a(UpdateRequest update) {
		Stopwatch sw = new Stopwatch();
		sw.start();
		String strUpdate = "";
		setVarsInWhere(new ArrayList<Node>());

		List<Update> updates = update.getOperations();
		UpdateModify updateMod = (UpdateModify) updates.get(0);

		List<Quad> deleteQuads = updateMod.getDeleteQuads();
		List<Quad> insertQuads = updateMod.getInsertQuads();

		CauseEffectRewriter rewriter = new CauseEffectRewriter(
				tripleStore.getOntTBox());

		if (deleteQuads != null && deleteQuads.size() != 0) {
			BasicPattern bgpDelete = BasicPattern
					.wrap(UtilFunctions.convertQuadToTriples(deleteQuads));
			Set<List<Triple>> rewDelete = rewriter.rewrite_caus(new OpBGP(
					bgpDelete));
			
			List<Triple> rewDeletef = rewriter.blankNodesToVars(UtilFunctions
					.flatten(rewDelete));

			strUpdate += "DELETE { "
					+ UtilFunctions.createUpdate(rewDeletef);

			setVarsInWhere(getFreeVariables(bgpDelete.getList(), rewDeletef));
		}

		if (insertQuads != null && insertQuads.size() != 0) {
			BasicPattern bgpInsert = BasicPattern
					.wrap(UtilFunctions.convertQuadToTriples(insertQuads));
			Set<List<Triple>> rewInsert = rewriter.rewrite_eff(new OpBGP(
					bgpInsert));

			List<Triple> rewInsertf = UtilFunctions.flatten(rewInsert);
			
			strUpdate += "INSERT { " + UtilFunctions.createUpdate(rewInsertf);
		}
		
		ElementWalker.walk(updateMod.getWherePattern(), this);

		strUpdate += "WHERE " + whereClause.toString();

		
		sw.stop();
		System.out.println(sw.getTime() + "ms needed for rewriting update.");
		
		System.out.println("The rewritten update:\n " + strUpdate);
		
		UpdateRequest updateReq = UtilFunctions.createUpdate(strUpdate);

		Dataset ds = tripleStore.getDataset();

    	// The update runs between begin(WRITE) and commit, then end releases the transaction.
    	ds.begin(ReadWrite.WRITE);
    	tripleStore.runUpdate(updateReq);
		ds.commit();
		ds.end();
    	

	}

	/**
	 * Keeps every occurrence, so a new variable that appears in two rewritten triples is listed
	 * twice and later gets two union blocks.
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
	 * Collects only subjects and objects, in triple order, with duplicates kept; a variable in
	 * predicate position is not collected.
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

	/**
	 * Emptied at each rewriting and filled only from its DELETE part, so without one the WHERE
	 * part is passed through unchanged.
	 */
	private List<Node> freeVars = new ArrayList<Node>();
	/**
	 * Written by visit(ElementGroup); null until a walk visits a group.
	 */
	private ElementGroup whereClause;

	/**
	 * Returns the live list, not a copy.
	 */
	public List<Node> getVarsInWhere() {
		return freeVars;
	}

	public void setVarsInWhere(List<Node> freeVars) {
		this.freeVars = freeVars;
	}

	/**
	 * Clears the store, loads the ABox as N3 and materializes it. It then parses three update
	 * files but runs only the third; the printed time covers both rewriting and execution.
	 */
	public static void main(String[] args) throws IOException {
		/* ----------------- UPDATE2A ------------------------------ */
		TripleStore ts = new TripleStore("./TDB/tdbMat26");

		ts.clear();
		ts.init("src/Ontologies/familyABox.ttl", "N3");
		ts.materialize();

		UpdateRequest update1 = UpdateFactory.create(UtilFunctions
				.readFile("src/Updates/lubm01.ru"));
		UpdateRequest update2 = UpdateFactory.create(UtilFunctions
				.readFile("src/Updates/lubm02.ru"));
		UpdateRequest update3 = UpdateFactory.create(UtilFunctions
				.readFile("src/Updates/lubm03.ru"));

		UpdateSemanticsMat2a test = new UpdateSemanticsMat2a(ts);

		Stopwatch sw = new Stopwatch();
		sw.start();
		test.executeSemanticsMat2a(update3);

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
		// The visited group becomes the first member of a new group, so the original pattern stays
		// intact and the unions below are joined with it.
		ElementGroup orig = new ElementGroup();
		orig.addElement(el);

		if (getVarsInWhere().size() != 0) {
			ElementGroup innerGroupOfUnions = null;
			ElementGroup outerGroup = new ElementGroup();
			ElementUnion union = null;
			ElementTriplesBlock tripleBlock1 = null;
			ElementTriplesBlock tripleBlock2 = null;
			ElementTriplesBlock tripleBlock3 = null;

			List<Node> vars = getVarsInWhere();
			// The counter gives each free variable its own ?Ai and ?Bi. If these were shared, the
			// unions would be joined on them.
			int i = 1;
			for (Node var : vars) {
				innerGroupOfUnions = new ElementGroup();
				union = new ElementUnion();
				tripleBlock1 = new ElementTriplesBlock();
				tripleBlock2 = new ElementTriplesBlock();
				tripleBlock3 = new ElementTriplesBlock();

				Node firstVar = Var.createVariable("A" + i);
				Node secondVar = Var.createVariable("B" + i);

				// The variable is put as subject, predicate and object in turn. For ?v and i=1
				// this gives {?v ?A1 ?B1} UNION {?A1 ?v ?B1} UNION {?A1 ?B1 ?v}, so ?v matches any
				// term that occurs in a stored triple.
				Triple firstTriple = Triple.create(var, firstVar, secondVar);
				Triple secondTriple = Triple.create(firstVar, var, secondVar);
				Triple thirdTriple = Triple.create(firstVar, secondVar, var);

				tripleBlock1.addTriple(firstTriple);
				tripleBlock2.addTriple(secondTriple);
				tripleBlock3.addTriple(thirdTriple);

				union.addElement(tripleBlock1);
				union.addElement(tripleBlock2);
				union.addElement(tripleBlock3);

				innerGroupOfUnions.addElement(union);

				// Groups in outerGroup are joined, so a solution needs a match for every free
				// variable.
				outerGroup.addElement(innerGroupOfUnions);
				i++;
			}

			orig.addElement(outerGroup);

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
	
	/**
	 * Each of these getters returns what the last rewriteSemMat2a call stored.
	 */
	public List<Triple> getRewDelete() {
		return rewDelete;
	}

	public void setRewDelete(List<Triple> rewDelete) {
		this.rewDelete = rewDelete;
	}

	public List<Triple> getRewInsert() {
		return rewInsert;
	}

	public void setRewInsert(List<Triple> rewInsert) {
		this.rewInsert = rewInsert;
	}

	public ElementGroup getRewWhere() {
		return rewWhere;
	}

	public void setRewWhere(ElementGroup rewWhere) {
		this.rewWhere = rewWhere;
	}
}
