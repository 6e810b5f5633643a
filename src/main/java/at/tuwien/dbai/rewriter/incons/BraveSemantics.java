/*
 * Rewrites a SPARQL DELETE/INSERT update against a materialized triple store: delete triples are
 * expanded with rewrite_caus, insert triples with rewrite_eff, and each inserted rdf:type triple
 * also puts deletions for the classes the TBox marks as different into the delete clause.
 * rewriteSemMat2Brave drives the process and stores the rewritten delete triples and the free
 * variables in fields. It then walks the WHERE pattern with this visitor, whose group visit reads
 * those fields to append OPTIONAL blocks. The assembled text is parsed back into an UpdateRequest.
 */
package at.tuwien.dbai.rewriter.incons;

import at.tuwien.dbai.rewriter.CauseEffectRewriter;
import at.tuwien.dbai.rewriter.Stopwatch;
import at.tuwien.dbai.rewriter.TripleStore;
import at.tuwien.dbai.rewriter.UtilFunctions;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.graph.Triple;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class BraveSemantics implements ElementVisitor{
	private TripleStore tripleStore; 
	private ElementGroup whereClause;
	/**
	 * Rewritten delete triples. This is reassigned only when the update has delete quads;
	 * otherwise the difference loop appends to whatever an earlier call left here, which is why
	 * main builds a new instance for each update.
	 */
	private List<Triple> rewDeletef = new ArrayList<Triple>();

	public BraveSemantics(TripleStore tripleStore){
		this.tripleStore = tripleStore;
	}
	
	public UpdateRequest rewriteSemMat2Brave(UpdateRequest update){ 
		String strUpdate = "";
		
		List<Update> updates = update.getOperations();
		// Only the first operation is read, and it must be a DELETE/INSERT modify, or the cast
		// throws.
		UpdateModify updateMod = (UpdateModify)updates.get(0);
		List<Quad> deleteQuads = updateMod.getDeleteQuads();
		List<Quad> insertQuads = updateMod.getInsertQuads();
		
		CauseEffectRewriter rewriter = new CauseEffectRewriter(tripleStore.getOntTBox());

		if(deleteQuads != null && deleteQuads.size() != 0){
			BasicPattern bgpDelete = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(deleteQuads));
			//rewrite the delete clause
			Set<List<Triple>> rewDelete = rewriter.rewrite_caus(new OpBGP(bgpDelete));
			//we flatten the set of triples
			rewDeletef =  rewriter.blankNodesToVars(UtilFunctions.flatten(rewDelete));
		}
		
		BasicPattern bgpInsert = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(insertQuads));
		//rewrite insert clause
		List<Triple> rewInsert = UtilFunctions.flatten(rewriter.rewrite_eff(new OpBGP(bgpInsert)));
		
		//compute NI closure 
		tripleStore.getOntTBox().niClosure();

		//for each type atom A(c) in rewInsert, add the rewritten atom D(c) to the delete clause
		//for every class D that is different from A
		for (Triple insTriple : rewInsert) {
			// Example: if rewInsert holds (:c rdf:type :A) and the TBox lists :D as different from
			// :A, then (:c rdf:type :D) and the triples rewrite_caus derives from it are added to
			// the delete clause, unless that triple is already there.
			if(insTriple.predicateMatches(NodeFactory.createURI("http://www.w3.org/1999/02/22-rdf-syntax-ns#type"))){  				
				Node tClass = insTriple.getObject();
				Set<String> diffFrom = tripleStore.getOntTBox().getDifferentFromAxioms(tClass.getURI());
				for (String diffClass : diffFrom) {
					Triple newTriple = Triple.create(insTriple.getSubject(), insTriple.getPredicate(), NodeFactory.createURI(diffClass));
					if(!rewDeletef.contains(newTriple)){
						List<Triple> list = new ArrayList<Triple>();
						list.add(newTriple);
						List<Triple> newList = rewriter.blankNodesToVars(
								UtilFunctions.flatten(rewriter.rewrite_caus(
										new OpBGP(BasicPattern.wrap(list)))));
						rewDeletef.addAll(newList);							
					}
				}				
			}
		}
		
		// createUpdate returns an empty string for an empty list and otherwise ends with the
		// closing bracket, so the keyword and its opening bracket are written only together with a
		// non-empty body.
		strUpdate += rewDeletef.isEmpty() ? "" : "DELETE { "; 
		strUpdate += UtilFunctions.createUpdate(rewDeletef);
		// This must run before the WHERE pattern is walked, because visit(ElementGroup) reads
		// freeVars. Example: delete {?x rdf:type :A . ?x :p ?y} with insert {?x rdf:type :B} gives
		// the single free variable ?y.
		setVarsInWhere(this.getFreeVariables(rewInsert, rewDeletef));		
		strUpdate += rewInsert.isEmpty() ? "" : "INSERT { ";
		strUpdate += UtilFunctions.createUpdate(rewInsert);
		// whereClause is assigned by visit(ElementGroup), and the next line uses whatever that
		// visit stored last.
		ElementWalker.walk(updateMod.getWherePattern(), this);		
		strUpdate += "WHERE " + whereClause.toString();
		return UtilFunctions.createUpdate(strUpdate);
	}

	/*
	 * Returns the free variables which do not occur in the INSERT clause but in the DELETE clause.
	 */
	private List<Node> getFreeVariables(List<Triple> insertBGPs, List<Triple> rewDeleteBGPs){
		List<Node> freeVars = new ArrayList<Node>();
		List<Node> insVars = getVariables(insertBGPs);
		List<Node> rewDelVars = getVariables(rewDeleteBGPs);
		
		for (Node var : rewDelVars) {
			// Duplicates are skipped here. Predicate variables never count, since getVariables
			// reads only subjects and objects.
			if(!insVars.contains(var) && !freeVars.contains(var))
					freeVars.add(var);
		}
		return freeVars;
	}

	/*
	 * Returns the variables occurring in subject or object position of the given triples.
	 */
	private List<Node> getVariables(List<Triple> triples){
		List<Node> vars = new ArrayList<Node>();
		for (Triple triple : triples) {
			// A variable may be added more than once; getFreeVariables removes the repeats.
			if(triple.getSubject().isVariable())
				vars.add(triple.getSubject());
			if(triple.getObject().isVariable())
				vars.add(triple.getObject());
		}
		return vars;
	}
	
	private Set<Node> freeVars = new HashSet<Node>();
	public Set<Node> getVarsInWhere() {
		return freeVars;
	}

	public void setVarsInWhere(Collection<Node> freeVars) {
		// The values are copied into a new set, so later changes to the caller's collection do not
		// reach the group visit.
		this.freeVars = new HashSet<Node>(freeVars);
	}
	

	/**
	 * Other element kinds are left as they are; only the group visit builds the WHERE clause.
	 */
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

	/*
	 * Extends the WHERE clause with an OPTIONAL block for each delete triple that contains a free variable.
	 */
	@Override
	public void visit(ElementGroup el) {
		// The original group is nested whole, so its matches are unchanged, and the OPTIONAL
		// blocks are appended after it in the same group, so they only extend its bindings.
		ElementGroup orig = new ElementGroup(); 
		orig.addElement(el); 
		for (Triple triple : rewDeletef) {
			Node subj = triple.getSubject();
			Node obj = triple.getObject();
			// With the earlier example, (?x :p ?y) gets an OPTIONAL block because ?y is free,
			// while (?x rdf:type :A) does not, because ?x also occurs in the insert clause.
			if(subj.isVariable() && freeVars.contains(subj) || (obj.isVariable() && freeVars.contains(obj))){
				ElementTriplesBlock tripleBlock = new ElementTriplesBlock();
				tripleBlock.addTriple(triple);				
				orig.addElement(new ElementOptional(tripleBlock));
			}								
		}
		whereClause = orig;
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

	public static void main(String[] args) throws IOException {
		// Each run starts from an empty store directory and loads and materializes the ontology
		// once. It then applies up to seven numbered update files, stopping at the first one that
		// is missing.
		FileUtils.deleteDirectory(new File("./TDB/tdbMat1"));
		TripleStore ts = new TripleStore("./TDB/tdbMat1");
		ts.init("src/Ontologies/DL15.ttl", "TTL");
		ts.materialize();
		for(int i = 1; i <= 7; i++){  
			String strUpdateFile = "src/Updates/DL15safe" + i + ".ru";
			File f = new File(strUpdateFile);
			if (!f.exists() || f.isDirectory()) break;

			System.out.println(" i = " + i);		
			// Each update runs in a write transaction that is aborted afterwards, so every
			// rewritten update executes against the same materialized data. The timing covers both
			// rewriting and execution.
			ts.getDataset().begin(ReadWrite.WRITE);
			UpdateRequest update = UpdateFactory.create(UtilFunctions.readFile(strUpdateFile));		
			Stopwatch sw = new Stopwatch();
			sw.start();
			BraveSemantics test = new BraveSemantics(ts);
			
			UpdateRequest rewUpdate = test.rewriteSemMat2Brave(update);
			System.out.println(rewUpdate.toString());
			
			ts.runUpdate(rewUpdate);
			sw.stop();
			System.out.println(sw.getTime() + "ms needed for executing the update");
			ts.getDataset().abort();
		}
	}
}
