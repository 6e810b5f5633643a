/*
 * Builds SPARQL text from a DELETE/INSERT update that excludes or detects WHERE solutions under
 * which the update would give one subject two rdf:type classes related by the TBox's
 * different-from axioms. Each entry point reads the first operation of the request, expands its
 * inserted triples with CauseEffectRewriter.rewrite_eff, and tests every ordered pair of type
 * triples against those axioms. For each matching pair, a Substitute or
 * FaintHeartedSemantics.Substitution visitor makes renamed copies of the WHERE pattern. The copies
 * are spliced into query text: as MINUS branches in rewriteSafe and safeRewrite, and as UNION
 * branches of an ASK in rewriteIntrinsicAskQuery. The text is then parsed back into a Jena update
 * or query, so every copy must print as valid SPARQL.
 */
package at.tuwien.dbai.rewriter.incons;

import at.tuwien.dbai.rewriter.CauseEffectRewriter;
import at.tuwien.dbai.rewriter.TripleStore;
import at.tuwien.dbai.rewriter.UtilFunctions;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.sparql.algebra.op.OpBGP;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.Quad;
import com.hp.hpl.jena.sparql.core.TriplePath;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.graph.NodeTransform;
import com.hp.hpl.jena.sparql.modify.request.UpdateModify;
import com.hp.hpl.jena.sparql.syntax.Element;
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
import com.hp.hpl.jena.sparql.util.FmtUtils;
import com.hp.hpl.jena.update.Update;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * Holds only the store whose TBox feeds both the CauseEffectRewriter and the different-from
 * lookups, so one instance can rewrite several updates in turn.
 */
public class SafeRewriting {

	private TripleStore tripleStore;
	
	public SafeRewriting(TripleStore tripleStore)
	{
		this.tripleStore = tripleStore;
	}
	/**
	 * Rewrites both halves: rewrite_caus expands the DELETE part and rewrite_eff the INSERT part,
	 * and these rewritten triples, not the original ones, are what the returned update deletes and
	 * inserts.
	 */
	public UpdateRequest rewriteSafe(UpdateRequest update)
	{
		String strUpdate = "";
		List<Update> updates = update.getOperations();
		// Only the first operation is read, and the cast throws ClassCastException unless it is a
		// modify; later operations do not appear in the result.
		UpdateModify updateMod = (UpdateModify) updates.get(0);
		List<Quad> deleteQuads = updateMod.getDeleteQuads();		
		List<Quad> insertQuads = updateMod.getInsertQuads();
		
		CauseEffectRewriter rewriter = new CauseEffectRewriter(tripleStore.getOntTBox());
		BasicPattern bgpDelete = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(deleteQuads));
		// rewrite_caus returns a set of triple lists, which flatten merges into one list before
		// blank nodes become variables.
		Set<List<Triple>> rewDelete = rewriter.rewrite_caus(new OpBGP(bgpDelete));
		//modify delete - rew from tblnodes-to--variables
		List<Triple> rewDeletef = rewriter.blankNodesToVars(UtilFunctions.flatten(rewDelete));
		BasicPattern bgpInsert = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(insertQuads));
		List<Triple> rewInsert = UtilFunctions.flatten(rewriter.rewrite_eff(new OpBGP(bgpInsert)));
		// The WHERE pattern's variable names seed each Substitute, so the fresh names it invents
		// cannot clash with them.
		FaintHeartedSemantics.VarCollector vc = new FaintHeartedSemantics.VarCollector();
		updateMod.getWherePattern().visit(vc);
		
		// Both loops walk the whole list, so every ordered pair of type triples is tested,
		// including a triple paired with itself.
		for(Triple insTriple : rewInsert)
		{
			if(insTriple.predicateMatches(NodeFactory.createURI("http://www.w3.org/1999/02/22-rdf-syntax-ns#type")))
			{
				for(Triple insTriple2 : rewInsert)
				{
					if(insTriple2.predicateMatches(NodeFactory.createURI("http://www.w3.org/1999/02/22-rdf-syntax-ns#type")) &&
					   pairOfDisjointness(insTriple.getObject().toString(), insTriple2.getObject().toString()))
					{
						// With a variable first subject, two copies are subtracted, each mapping
						// one subject's name onto the other's.
						if(insTriple.getSubject().isVariable())
						{
							Substitute s1 = new Substitute(vc.getVars(),insTriple.getSubject().getName(),insTriple2.getSubject().getName());
							updateMod.getWherePattern().visit(s1);
							Substitute s2 = new Substitute(vc.getVars(),insTriple2.getSubject().getName(),insTriple.getSubject().getName());
							updateMod.getWherePattern().visit(s2);
							strUpdate += "MINUS {" + s1.output + "}" + " MINUS {" + s2.output + "}"; 
						}
						else{
							// With a constant first subject only one copy is subtracted, mapping
							// the second subject's text onto the first's.
							Substitute s2 = new Substitute(vc.getVars(),insTriple2.getSubject().toString(),insTriple.getSubject().toString());
							updateMod.getWherePattern().visit(s2);
							strUpdate += "MINUS {" + s2.output + "}"; 
						}
					}
				}
			}
		}
		
		// the WHERE block is the original pattern followed by the MINUS branches
		String rewWhere = updateMod.getWherePattern() + strUpdate;
		// strUpdate is reused from here on, which is why its MINUS text was copied into rewWhere
		// just before; an empty DELETE or INSERT list leaves that clause out.
		strUpdate =  rewDeletef.isEmpty() ? "" : "DELETE { " + UtilFunctions.createUpdate(rewDeletef);
		strUpdate += rewInsert.isEmpty() ? "" : "INSERT { " + UtilFunctions.createUpdate(rewInsert);
		strUpdate += "WHERE {" + rewWhere + "\n}";
		
		// Prints the assembled text to standard output before it is parsed.
		System.out.println(strUpdate);
		return UtilFunctions.createUpdate(strUpdate);
		
	}
	
	/**
	 * Returns an ASK that is true when some WHERE solution would make the insert give one subject
	 * two classes related by a different-from axiom; the DELETE part plays no role. Example:
	 * inserting ?x a :A and ?y a :B, with :B different from :A, adds a branch where one copy has
	 * ?y and the other ?x renamed to a fresh name derived from x, so both must match on the same
	 * subject.
	 */
	public Query rewriteIntrinsicAskQuery(UpdateRequest update) 
	{
		List<Update> updates = update.getOperations();
		UpdateModify updateMod = (UpdateModify) updates.get(0);
		List<Quad> insertQuads = updateMod.getInsertQuads();
		FaintHeartedSemantics.Substitution sub = null;
		CauseEffectRewriter rewriter = new CauseEffectRewriter(tripleStore.getOntTBox());
		
		BasicPattern bgpInsert = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(insertQuads));
		List<Triple> rewInsert = UtilFunctions.flatten(rewriter.rewrite_eff(new OpBGP(bgpInsert)));

		FaintHeartedSemantics.VarCollector vc = null;
		
		String rewWhere = "";
		// A null or empty insert list cannot create a clash, so the else branch returns an ASK
		// that is always false.
		if(!(insertQuads == null) && !insertQuads.isEmpty())
		{
			vc = new FaintHeartedSemantics.VarCollector();
			updateMod.getWherePattern().visit(vc);
			
			HashSet<String> usedVars = new HashSet<String>(vc.getVars());
			sub = new FaintHeartedSemantics.Substitution(usedVars);
			Node TYPE = NodeFactory.createURI("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
			
			for(int i=0; i< rewInsert.size(); i++)
			{
				Triple tripleP = rewInsert.get(i);
				if(tripleP.predicateMatches(TYPE))
				{
					Node tClass = tripleP.getObject();
					// The different-from set is fetched once per type triple P and then tested
					// against each Q's class URI.
					Set<String> diffFrom = tripleStore.getOntTBox().getDifferentFromAxioms(tClass.getURI());
					for(int j=0; j<rewInsert.size(); j++)	
					{
						Triple tripleQ = rewInsert.get(j);
						if(tripleQ.predicateMatches(TYPE))
						{
							if(diffFrom.contains(tripleQ.getObject().getURI()))
							{
								Node sP = tripleP.getSubject(), sQ = tripleQ.getSubject();
								String sName = FaintHeartedSemantics.Substitution.freshVar(sub.getUsedVars(),sP.isVariable() ? sP.getName() : "s");
								Node newVar = NodeFactory.createVariable(sName);
								// Recording sName keeps later pairs from drawing the same fresh
								// name.
								sub.addUsedVar(sName);
								// Both subjects are mapped to the same fresh variable sName, and the
								// second copy starts from every name the first one used. The two
								// rewritten WHERE copies therefore share only that binding and are
								// joined with " . ". A constant subject has no variable to rename
								// (the empty name matches none); VALUES binds sName to it.
								FaintHeartedSemantics.Substitution newSub = new FaintHeartedSemantics.Substitution(sub.getUsedVars(), sQ.isVariable() ? sQ.getName() : "", sName);
								updateMod.getWherePattern().visit(newSub);

								FaintHeartedSemantics.Substitution newSub2 = new FaintHeartedSemantics.Substitution(newSub.getUsedVars(), sP.isVariable() ? sP.getName() : "", sName);


								updateMod.getWherePattern().visit(newSub2);

								rewWhere += "{"+ newSub.output.toString() + " . " + newSub2.output.toString() + values(sQ, sName) + values(sP, sName) + "}" +"\nUNION " ;
							}
						}		
					}
					
				}
			}
			// Removing the last six characters drops the trailing "UNION ", leaving a newline; if
			// no pair matched, rewWhere stays empty and FILTER(False) makes the ASK false.
			if(rewWhere.contains("UNION"))
				rewWhere = rewWhere.substring(0, rewWhere.length()-6);

			return QueryFactory.create("ASK WHERE {"+(rewWhere.isEmpty() ? "FILTER(False)" : rewWhere)+"}");
		}
		else
		{

			return QueryFactory.create("ASK WHERE { FILTER(False) }");
		}
		
	}
	
	/**
	 * Unlike rewriteSafe, the DELETE and INSERT clauses keep the original triples; the rewrite_eff
	 * output only finds the disjoint pairs, so the rewriting changes the WHERE clause alone.
	 */
	public UpdateRequest safeRewrite(UpdateRequest update)
	{
		String strUpdate = "";
		List<Update> updates = update.getOperations();
		UpdateModify updateMod = (UpdateModify) updates.get(0);
		List<Quad> deleteQuads = updateMod.getDeleteQuads();
		List<Quad> insertQuads = updateMod.getInsertQuads();
		FaintHeartedSemantics.Substitution sub = null;
		CauseEffectRewriter rewriter = new CauseEffectRewriter(tripleStore.getOntTBox());
		
		List<Triple> deleteTriples = UtilFunctions.convertQuadToTriples(deleteQuads);
		List<Triple> insertTriples = UtilFunctions.convertQuadToTriples(insertQuads);
		
		BasicPattern bgpInsert = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(insertQuads));
		List<Triple> rewInsert = UtilFunctions.flatten(rewriter.rewrite_eff(new OpBGP(bgpInsert)));

		FaintHeartedSemantics.VarCollector vc = null;
		/**
		 * Construct Rewrite_eff(b_i) conditions
		 * it consists of classAssertion((p,q) for classes that are disjoint)
		 */
		String rewWhere = "";

		if(!(insertQuads == null) && !insertQuads.isEmpty())
		{
			vc = new FaintHeartedSemantics.VarCollector();
			updateMod.getWherePattern().visit(vc);
			
			HashSet<String> usedVars = new HashSet<String>(vc.getVars());
			sub = new FaintHeartedSemantics.Substitution(usedVars);
			Node TYPE = NodeFactory.createURI("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
			
			for(int i=0; i< rewInsert.size(); i++)
			{
				Triple tripleP = rewInsert.get(i);
				if(tripleP.predicateMatches(TYPE))
				{
					Node tClass = tripleP.getObject();
					Set<String> diffFrom = tripleStore.getOntTBox().getDifferentFromAxioms(tClass.getURI());
					// As above, every ordered pair is tested, so a pair related in both directions
					// adds its branches twice.
					for(int j=0; j<rewInsert.size(); j++)	
					{
						Triple tripleQ = rewInsert.get(j);
						if(tripleQ.predicateMatches(TYPE))
						{
							if(diffFrom.contains(tripleQ.getObject().getURI()))
							{		
								// Each disjoint pair yields two substituted copies of the WHERE
								// pattern, one renaming P's subject to Q's and one the reverse.
								// Both go into the MINUS union. A constant subject gets a fresh
								// name that VALUES binds to it (the empty name renames no variable).
								// A copy that shares only such a name is joined with the pattern
								// itself: MINUS needs a shared variable, and the copy's match then
								// removes every binding.
								Node sP = tripleP.getSubject(), sQ = tripleQ.getSubject();
								String nP = sP.isVariable() ? sP.getName() : FaintHeartedSemantics.Substitution.freshVar(sub.getUsedVars(), "s");
								String nQ = sQ.isVariable() ? sQ.getName() : FaintHeartedSemantics.Substitution.freshVar(sub.getUsedVars(), "s");
								FaintHeartedSemantics.Substitution newSub = new FaintHeartedSemantics.Substitution(sub.getUsedVars(), sP.isVariable() ? sP.getName() : "", nQ);
								FaintHeartedSemantics.Substitution newSub2 = new FaintHeartedSemantics.Substitution(sub.getUsedVars(), sQ.isVariable() ? sQ.getName() : "", nP);
	
								updateMod.getWherePattern().visit(newSub);
								updateMod.getWherePattern().visit(newSub2);
	
								// Each pair adds two branches and closes with "\nUNION " ready for
								// the next pair; the last one is trimmed after the loop.
								rewWhere += "{" + (sQ.isVariable() ? "" : updateMod.getWherePattern()) + newSub.output.toString() + values(sP, nQ) + values(sQ, nQ) + "}"
										+ " UNION {" + (sP.isVariable() ? "" : updateMod.getWherePattern()) + newSub2.output.toString() + values(sQ, nP) + values(sP, nP) + "}" +"\nUNION " ;
							}
						}		
					}
					
				}
			}
		}
		
		// Prints the collected MINUS branches before they are assembled.
		System.out.println(rewWhere);
		// Worked example with branches {B1} and {B2}: the text becomes "W MINUS {{B1} UNION
		// {B2}\nUNION }", cutting seven characters removes "UNION }", and wrapping gives "{W MINUS
		// {{B1} UNION {B2}\n}}".
		if(rewWhere.contains("UNION"))
		{
			rewWhere = updateMod.getWherePattern().toString() + " MINUS {" + rewWhere + "}";		
			rewWhere = "{"+rewWhere.substring(0, rewWhere.length()-7) + "}}";
		}
		else
		{
			rewWhere = updateMod.getWherePattern().toString();	
		}

		
		// An empty delete or insert list leaves that clause out of the update.
		if(deleteTriples.size() >0) 
			strUpdate += "DELETE { " + UtilFunctions.createUpdate(deleteTriples);
		if(insertTriples.size() >0) 
			strUpdate += "INSERT { " + UtilFunctions.createUpdate(insertTriples);
		
		strUpdate += "WHERE {" + rewWhere + "}";
		System.out.println(strUpdate);
		return UtilFunctions.createUpdate(strUpdate);
		
	}

	
	/**
	 * Starts from an emptied TDB directory, loads and materializes the ABox file, then applies
	 * safeRewrite's output for the update read from the update file.
	 */
	public static void main(String[] args) throws IOException {
		
		FileUtils.deleteDirectory(new File("./TDB/tdbMat1"));
		TripleStore ts = new TripleStore("./TDB/tdbMat1");
		ts.init("src/Ontologies/ABoxInc2.ttl", "N3");
		ts.materialize();
		
		UpdateRequest update = UpdateFactory.create(UtilFunctions.readFile("src/Updates/updateInc.ru"));
		
		SafeRewriting test = new SafeRewriting(ts);
		UpdateRequest rewUpdate = test.safeRewrite(update);
		ts.runUpdate(rewUpdate);
	}

	/** A VALUES block binding name to the constant node, nothing for a variable */
	private static String values(Node node, String name) {
		// FmtUtils prints the node in SPARQL syntax, so the one-row VALUES clause parses when
		// spliced into query text.
		return node.isVariable() ? "" : " VALUES ?" + name + " {" + FmtUtils.stringForNode(node) + "}";
	}

	/**
	 * Checks one direction only: classQ must appear among classP's different-from classes, so
	 * swapping the arguments can change the result.
	 */
	private boolean pairOfDisjointness(String classP, String classQ) {
		Set<String> diffClasses = tripleStore.getOntTBox().getDifferentFromAxioms(classP);
		for(String diffClass : diffClasses )
		{
			if(diffClass.equals(classQ))
				return true;
		}
		return false;
	}
	
	/**
	 * This visitor rebuilds a copy of a WHERE pattern with var renamed to substituteVar and every
	 * other variable to a fresh name, leaving the input untouched. Element kinds with empty visit
	 * methods do not set output.
	 */
	static class Substitute implements ElementVisitor, NodeTransform
	{
		/**
		 * Holds the element built by the latest visit; each parent visit reads it right after
		 * visiting a child, before the next child overwrites it.
		 */
		Element output = null;
		/**
		 * Maps each original variable name to its fresh name, so a variable keeps the same new
		 * name everywhere in the copy and joins across elements still hold.
		 */
		HashMap<String,String> freshNames = new HashMap<String,String>();
		/**
		 * Grows as fresh names are issued, so two different variables never get the same new name.
		 */
		HashSet<String> used = new HashSet<String>(); //used in where clause
		String var = null;
		String substituteVar = null;
		
		/**
		 * Tries var plus "1" and, while that name is used, the else branch appends the char and
		 * then the int 1 as text, lengthening the suffix. Example: var x with used {x, x1} tries
		 * x1, which is taken, then x11, which is returned and recorded in freshNames and used.
		 */
		String freshVar(String var)
		{
			if(freshNames.containsKey(var))
			{
				return freshNames.get(var);
			}
			String suffix = "1";
			while(used.contains(var+suffix))
			{
				int lastChar = suffix.length() - 1;
				if(suffix.charAt(lastChar) == 'Z') 
				{
					suffix = suffix + '0';
				}
				else 
				{
					suffix = suffix.substring(0,lastChar) + suffix.charAt(lastChar) + 1;
				}
			}
			freshNames.put(var, var + suffix);
			used.add(freshNames.get(var));
			return freshNames.get(var);
		}
		
		public Substitute(Collection<String> used) {
			// This constructor seeds the names to avoid, the variables of the WHERE pattern.
			this.used.addAll(used);
		}
		//please replace var with substituteVar
		public Substitute(Collection<String> used, String var,String substituteVar)
		{
			this(used);
			this.var = var;
			this.substituteVar = substituteVar;
		}
		
		@Override
		public void visit(ElementTriplesBlock el) {
		}

		@Override
		public void visit(ElementPathBlock el) {
			
			ElementPathBlock newBlock = new ElementPathBlock();

			Iterator<TriplePath> pathElts = el.patternElts();
			while(pathElts.hasNext())
			{
				TriplePath tp = pathElts.next();
				//replace var with substituteVar and every other variable with its fresh name; constants stay
				Node s = convert(tp.getSubject());
				Node o = convert(tp.getObject());
				// Only subject and object pass through convert; the predicate is copied unchanged
				// and each path is written back as a plain triple.
				newBlock.addTriple(Triple.create(s,tp.getPredicate(),o));
			}
			
			output = newBlock;
		}

		@Override
		public void visit(ElementFilter el) {
			// applyNodeTransform routes every variable in the expression through convert, so
			// filters get the same renaming as the triples.
			output = new ElementFilter(el.getExpr().applyNodeTransform(this));
		}

		@Override
		public void visit(ElementAssign el) {
		}

		@Override
		public void visit(ElementBind el) {
			// The cast holds because convert returns Var.alloc for any variable, so the BIND
			// target is renamed consistently with its uses.
			output = new ElementBind((Var) convert(el.getVar()), el.getExpr().applyNodeTransform(this));
		}

		@Override
		public void visit(ElementData el) {
			// VALUES rows are copied by Substitution.copy using this visitor as the node
			// transform.
			output = FaintHeartedSemantics.Substitution.copy(el, this);
		}

		@Override
		public void visit(ElementUnion union) {
			ElementUnion newUnion = new ElementUnion();
			// Each branch's result is read from output immediately after its visit and added to
			// the new union.
			for(Element elt : union.getElements())
			{
				elt.visit(this);
				newUnion.addElement(output);
			}
			output = newUnion;
		}

		@Override
		public void visit(ElementOptional optional) {
			Element optionalPart = optional.getOptionalElement();
			optionalPart.visit(this);
			output = new ElementOptional(output);
		}

		@Override
		public void visit(ElementGroup group) {
			List<Element> elts = group.getElements();
			ElementGroup gr = new ElementGroup();
			for(Element elt : elts)
			{
				elt.visit(this);
				gr.addElement(output);
			}
			output = gr;
		}

		@Override
		public void visit(ElementDataset el) {
			
		}

		@Override
		public void visit(ElementNamedGraph namedGraph) {
			Element elt = namedGraph.getElement();
			elt.visit(this);
			output = new ElementNamedGraph(output);		
		}

		@Override
		public void visit(ElementExists exists) {
			Element elt = exists.getElement();
			elt.visit(this);
			output = new ElementExists(output);
		}

		@Override
		public void visit(ElementNotExists notExists) {
			Element elt = notExists.getElement();
			elt.visit(this);
			output = new ElementNotExists(output);
		}

		@Override
		public void visit(ElementMinus minus) {
			Element elt = minus.getMinusElement();
			elt.visit(this);
			output = new ElementMinus(output);			
		}

		@Override
		public void visit(ElementService service) {			
			Element elt = service.getElement();		
			elt.visit(this);
			// The service is rebuilt from its node's URI text around the renamed inner pattern.
			output = new ElementService(service.getServiceNode().getURI(), output);			
			
		}

		@Override
		public void visit(ElementSubQuery el) {
			
		}

		/**
		 * var becomes substituteVar and every other variable its fresh name.
		 */
		@Override
		public Node convert(Node node) {
			// Var.alloc makes the renamed node a Var, which the BIND visit relies on.
			if(node.isVariable())
				return Var.alloc(node.getName().equals(var) ? substituteVar : freshVar(node.getName()));
			return node;
		}
		
	}

}
