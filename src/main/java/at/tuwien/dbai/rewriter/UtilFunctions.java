package at.tuwien.dbai.rewriter;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.InfModel;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.reasoner.Reasoner;
import com.hp.hpl.jena.reasoner.rulesys.GenericRuleReasoner;
import com.hp.hpl.jena.reasoner.rulesys.Rule;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.Quad;
import com.hp.hpl.jena.sparql.util.FmtUtils;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 
 * This class provides several utility functions which are all made static
 * 
 *
 */
public class UtilFunctions {
	
 	/*
	 * Generate a SPARQL query based on the string representation 
	 * 
	 * @param query the string representation of a SPARQL query
	 * 
	 * @return returns a Query object based on the string query representation
	 * 
	 */
	private static Query createQuery(String query){
		// The rdfs and rdf prefixes are put in front so the query text can use them without
		// declaring them itself.
		StringBuffer strQuery = new StringBuffer();
		strQuery.append("PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> ");
        strQuery.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> ");
        strQuery.append(query);
        return QueryFactory.create(strQuery.toString());
	}
	
	/**
	 * Trims the enclosing brackets { } of a WHERE clause
	 *
	 * @param whereClause the WHERE part of a SPARQL query, enclosed in brackets
	 * 
	 * @return returns the string representation without the first and the last character
	 * 
	 */
	public static String trimBracketsWhere(String whereClause){
		// The input must be at least two characters long, or substring throws. For example, "{ ?s
		// ?p ?o }" becomes " ?s ?p ?o ", with inner spaces kept.
		return whereClause.substring(1, whereClause.length()-1);
	}

	/**
	 * Calculates the ABox inferred triples based on the given ABox and the TBox  
	 *
	 * @param ontABox the model (JENA) of the ABox
	 * 
	 * @param ontTBox the ontology containing the TBox
	 * 
	 * @return the InfModel which contains the ABox and the inferred ABox triples
	 */
	public static InfModel runRDFSABoxRules(Model ontABox, Ontology ontTBox){
		// These are the RDFS subproperty, subclass, domain and range rules, applied to ABox
		// triples. TBox triples reach the rule bodies through the schema bound below.
		String rule1 = "[rule1: (?P <http://www.w3.org/2000/01/rdf-schema#subPropertyOf> ?Q), (?S ?P ?O) -> (?S, ?Q, ?O)]";
		String rule2 = "[rule2: (?C <http://www.w3.org/2000/01/rdf-schema#subClassOf> ?D), (?S <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> ?C) -> (?S, <http://www.w3.org/1999/02/22-rdf-syntax-ns#type>, ?D)]";
		String rule3 = "[rule3: (?P <http://www.w3.org/2000/01/rdf-schema#domain> ?C), (?S ?P ?O) -> (?S, <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> , ?C)]";
		String rule4 = "[rule4: (?P <http://www.w3.org/2000/01/rdf-schema#range> ?C), (?S ?P ?O) -> (?O, <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> , ?C)]";
	    List<Rule> rules = new ArrayList<Rule>();
	    rules.add(Rule.parseRule(rule1));
	    rules.add(Rule.parseRule(rule2));
	    rules.add(Rule.parseRule(rule3));
	    rules.add(Rule.parseRule(rule4));
	    Reasoner ruleReasoner = new GenericRuleReasoner(rules);
	    // bindSchema returns a new reasoner instead of changing this one, so the result must be
	    // reassigned.
	    ruleReasoner = ruleReasoner.bindSchema(ontTBox.getModel());
		return ModelFactory.createInfModel(ruleReasoner, ontABox);
	}
	
	/**
	 * Calculates the TBox and ABox inferred triples based on the given ABox and the TBox  
	 *
	 * @param ontABox the model (JENA) of the ABox
	 * 
	 * @param ontTBox the ontology containing the TBox
	 * 
	 * @return the InfModel which contains the TBox/ABox and the TBox/ABox inferred triples
	 */
	public static Model runRDFSABoxTBoxRules(Model ontABox, Ontology ontTBox){
		String rule1 = "[rule1: (?P <http://www.w3.org/2000/01/rdf-schema#subPropertyOf> ?Q), (?S ?P ?O) -> (?S ?Q ?O)]";
		String rule2 = "[rule2: (?C <http://www.w3.org/2000/01/rdf-schema#subClassOf> ?D), (?S <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> ?C) -> (?S <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> ?D)]";
		String rule3 = "[rule3: (?P <http://www.w3.org/2000/01/rdf-schema#domain> ?C), (?S ?P ?O) -> (?S <http://www.w3.org/1999/02/22-rdf-syntax-ns#type>  ?C)]";
		String rule4 = "[rule4: (?P <http://www.w3.org/2000/01/rdf-schema#range> ?C), (?S ?P ?O) -> (?O <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> ?C)]";
		// Rules 5 and 6 also close subPropertyOf and subClassOf under transitivity, so derived
		// TBox triples appear in the returned model too.
		String rule5 = "[rule5: (?P <http://www.w3.org/2000/01/rdf-schema#subPropertyOf> ?Q), (?Q <http://www.w3.org/2000/01/rdf-schema#subPropertyOf> ?R) -> (?P <http://www.w3.org/2000/01/rdf-schema#subPropertyOf> ?R)]";
		String rule6 = "[rule6: (?C <http://www.w3.org/2000/01/rdf-schema#subClassOf> ?D), (?D <http://www.w3.org/2000/01/rdf-schema#subClassOf> ?E) -> (?C <http://www.w3.org/2000/01/rdf-schema#subClassOf> ?E)]";
	    List<Rule> rules = new ArrayList<Rule>();
	    rules.add(Rule.parseRule(rule1));
	    rules.add(Rule.parseRule(rule2));
	    rules.add(Rule.parseRule(rule3));
	    rules.add(Rule.parseRule(rule4));
	    rules.add(Rule.parseRule(rule5));
	    rules.add(Rule.parseRule(rule6));
	    Reasoner ruleReasoner = new GenericRuleReasoner(rules);
	    ruleReasoner = ruleReasoner.bindSchema(ontTBox.getModel());
		return ModelFactory.createInfModel(ruleReasoner, ontABox);
	}	
	
	/**
	 * Add brackets to a given URI to be readable by the SPARQLUpdate parser
	 *
	 * @param tripleElem the URI
	 * 
	 * @return the URI with brackets
	 */
	public static String addEnclosingURI(String tripleElem){
		// Nothing is escaped, so the argument must be a bare URI without angle brackets.
		return "<" + tripleElem + ">"; 
	}
	
	/**
	 * Instantiates the BGPs based on a ResultSet
	 *
	 * @param bgps the bgps
	 * 
	 * @param substitutions the result set 
	 * 
	 * @return returns the instantiated triples
	 */
	public static List<Triple> instantiateBGPs(BasicPattern bgps, ResultSet substitutions){
		List<Triple> newTriples = new ArrayList<Triple>();
		
		// Iterating consumes the result set, so it is exhausted after this call and cannot be
		// reused.
		while(substitutions.hasNext()){
			QuerySolution sol = substitutions.nextSolution();
			for (Triple bgpTriple : bgps.getList()) {
				Node subject = bgpTriple.getSubject();
				Node predicate = bgpTriple.getPredicate();
				Node object = bgpTriple.getObject();
				// Only the subject and object are substituted and the predicate is copied as is. A
				// variable with no binding in this solution stays a variable.
				if(bgpTriple.getSubject().isVariable() && sol.contains(bgpTriple.getSubject().toString()))
					subject = sol.get(bgpTriple.getSubject().toString()).asNode();
				if(bgpTriple.getObject().isVariable() && sol.contains(bgpTriple.getObject().toString()))
					object = sol.get(bgpTriple.getObject().toString()).asNode();
				Triple newTriple = Triple.create(subject, predicate, object);
				// The same triple produced by several solutions is kept once, in first-seen order.
				if(!newTriples.contains(newTriple))
					newTriples.add(newTriple);
			}
		}
		return newTriples;
	}

	/**
	 * Generates the body of a SPARQL update clause e. g. insert {...}, delete {...} based on a collection of triples.
	 *
	 * @param rewUpdate the list of triples (Jena) that should be inserted/deleted
	 * 
	 * @return the triples followed by the closing bracket, or an empty string if there are no triples
	 */
	public static String createUpdate(List<Triple> rewUpdate){
        // Callers write the opening "DELETE { " or "INSERT { " themselves. Each triple is written
        // as subject, predicate and object followed by ". ", and the list ends with " }\n".
        String strUpdate = "";
        
        // An empty list yields an empty string, with no closing brace.
        if(rewUpdate.size() != 0){
	        for (Triple triple : rewUpdate) {
	        	if(triple.getSubject().isURI())
	        		strUpdate += "<" + triple.getSubject() + ">";
	        	else
	        		strUpdate += FmtUtils.stringForNode(triple.getSubject(), PrefixMapping.Factory.create());
	        	strUpdate += " ";
	        	// The predicate is always put in angle brackets, so it must be a URI node and not
	        	// a variable.
	        	strUpdate += "<" + triple.getPredicate() + "> ";
	        	if(triple.getObject().isURI())
	        		strUpdate += " <" + triple.getObject() + ">";
	        	else
	        		strUpdate += FmtUtils.stringForNode(triple.getObject(), PrefixMapping.Factory.create());
	        	strUpdate += ". ";
			}
	        strUpdate += " }\n";
        }
        
        return strUpdate;
	}

	/**
	 * Generate an update request
	 * @param strUpdate the update string
	 * @return an UpdateRequest object
	 */
	public static UpdateRequest createUpdate(String strUpdate){
		// Same prefixes as createQuery, so update text may use rdfs: and rdf: without declaring
		// them.
		StringBuffer updateStr = new StringBuffer();
		updateStr.append("PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> ");
        updateStr.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> ");
        updateStr.append(strUpdate);
        return UpdateFactory.create(updateStr.toString());
	}

	/**
	 * Converts a list of quads to a list of triples
	 * @param quads the List of quads
	 * 
	 * @return the List of Triples, quads are erased
	 */
	public static List<Triple> convertQuadToTriples(List<Quad> quads){
		List<Triple> answer = new ArrayList<Triple>();
		for (Quad quad : quads) {
			// The graph part of each quad is dropped, so triples from all graphs are merged.
			answer.add(quad.asTriple());
		}
		return answer;
	}
	
	/**
	 * Reads a file and returns its lines concatenated into one string
	 *
	 * @param path to the file
	 * 
	 * @return string representation of the file
	 * 
	 * @throws IOException 
	 */
	public static String readFile(String path) throws IOException{
		Stopwatch sw = new Stopwatch();
		sw.start();
		// Each line is kept with its line break, so a # comment ends at its line; the read time
		// goes to standard output.
		BufferedReader br = new BufferedReader(new FileReader(path));
		String result = "";
	    String line;
	    while((line = br.readLine()) != null)
	       result += line + "\n";
	    br.close();
	    sw.stop();
		System.out.println(sw.getTime() + "ms for query file reading");
		return result;
	}
	
	/**
	 * Flattens the UCQ
	 * @param ucq the union of conjunctive queries
	 * @return a List<Triple> containing all the involved BGPs of all CQs in the input UCQ 
	 */
	public static List<Triple> flatten(Set<List<Triple>> ucq){
		List<Triple> ans = new ArrayList<Triple>();
		// Order follows the iteration order of the Set, and a triple shared by several CQs appears
		// once.
		for (List<Triple> triples : ucq) {
			for (Triple triple : triples) {
				if(!ans.contains(triple))
					ans.add(triple);
			}
		}
		return ans;
	}
}
