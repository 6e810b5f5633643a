package at.tuwien.dbai.rewriter.incons;

import at.tuwien.dbai.rewriter.CauseEffectRewriter;
import at.tuwien.dbai.rewriter.Stopwatch;
import at.tuwien.dbai.rewriter.TripleStore;
import at.tuwien.dbai.rewriter.UtilFunctions;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.sparql.algebra.op.OpBGP;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.Quad;
import com.hp.hpl.jena.sparql.modify.request.UpdateModify;
import com.hp.hpl.jena.sparql.syntax.ElementGroup;
import com.hp.hpl.jena.sparql.util.FmtUtils;
import com.hp.hpl.jena.update.Update;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class CautiousAsk {

    private TripleStore tripleStore; 
    private ElementGroup whereClause;
    
    public CautiousAsk(TripleStore tripleStore) {  
        this.tripleStore   = tripleStore;
    }

     /**
     * Rewrites an update into an ASK query for the CAUTIOUS semantics
     * 
     * 
     * @params update: update (delete/insert/where) where the delete clause is a list of abox triples
     * @returns a new SPARQL query 
     */    
    public Query rewriteCautiousAskQuery(UpdateRequest update) {
        
        
         // get delete and insert
        List<Update> updates = update.getOperations();
        // Only the first operation of the request is read, and it must be a delete/insert/where
        // modify, or the cast throws.
        UpdateModify updateMod = (UpdateModify) updates.get(0);
        List<Quad> deleteQuads = updateMod.getDeleteQuads();
        List<Quad> insertQuads = updateMod.getInsertQuads();
         // instance needed for rewriting
        CauseEffectRewriter rewriter = new CauseEffectRewriter(tripleStore.getOntTBox());

        List<Triple> tplInsEff = null;
        List<Triple> tplDeletef = new ArrayList<Triple>();
        
        FaintHeartedSemantics.Substitution   sub = null;
        FaintHeartedSemantics.VarCollector   vc  = null;  

         // if delete clause is not empty
        if (deleteQuads != null && !deleteQuads.isEmpty()) {
            // convert delete quad to triples
            BasicPattern bgpDelete =
                    BasicPattern.wrap(UtilFunctions.convertQuadToTriples(deleteQuads));
            // rewrite the delete clause
            Set<List<Triple>> rewDelete  = rewriter.rewrite_caus(new OpBGP(bgpDelete));  
            // Blank nodes produced by the cause rewriting become variables here, so they can be
            // matched like the other variables in the NOT EXISTS blocks built below.
            tplDeletef = rewriter.blankNodesToVars(UtilFunctions.flatten(rewDelete));
            // collect all free variables needed for rewriting the where           
            setVarsInWhere(getFreeVariables(bgpDelete.getList(), tplDeletef));
        }

           // if insert clause is not empty
        if (insertQuads != null && !insertQuads.isEmpty()) {
            // convert insert quad to triples
            BasicPattern bgpInsert =
                    BasicPattern.wrap(UtilFunctions.convertQuadToTriples(insertQuads));     
            // rewrite the insert clause
            tplInsEff   = UtilFunctions.flatten(rewriter.rewrite_eff(new OpBGP(bgpInsert)));            
            vc = new FaintHeartedSemantics.VarCollector();
            updateMod.getWherePattern().visit(vc);            
            HashSet<String> usedVars = new HashSet<String>(vc.getVars());

            // freeVars is the field set from the delete clause; without a delete clause it is
            // still the empty list it starts with.
            for (Node n: freeVars) {
                // Strips the leading '?' from the variable's printed form, e.g. "?y" becomes "y",
                // so these names match the collector's names.
                usedVars.add(n.toString().substring(1));
            }

            // sub starts out knowing every variable of the where clause plus the free delete
            // variables, so any fresh name it hands out differs from all of them.
            sub = new FaintHeartedSemantics.Substitution(usedVars);
        
        
        // Build the rewritten where clause
        
        tripleStore.getOntTBox().niClosure();
        updateMod.getWherePattern().visit(sub);

        String rewWhere = "";
        Node TYPE = NodeFactory.createURI("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");        

        // Only rdf:type insertions can clash with a differentFrom axiom, so every other inserted
        // triple is skipped.
        for (Triple insTriple : tplInsEff) { // for every triple to be inserted

            if (! insTriple.predicateMatches(TYPE)) {
                continue;
            } 

            // Var of the triple to be inserted
            Node x = insTriple.getSubject();
            // A variable subject keeps only its name without '?'; a URI subject gives null, so the
            // substitution below gives z a fresh name, which a FILTER then ties to x.
            String xVal = x.isVariable() ? x.toString().substring(1) : null;
            Node tClass = insTriple.getObject();
            // get the different from axioms for the inserted type triple
            Set<String> diffFrom = tripleStore.getOntTBox().getDifferentFromAxioms(tClass.getURI());
            Set<Triple> causDiff = new HashSet<Triple>();

            // Get complete rewriting of differentFrom
            for (String diffClass : diffFrom) {
                Triple diffTriple =  Triple.create(x, TYPE, NodeFactory.createURI(diffClass));    
                boolean isMaterialized = true; // true ==> the triple is already materialized so that no further Cause rewriting is needed
                if (! isMaterialized) {
                    // LEAVE THIS HERE. It may be useful when full materialization is not carried out

                    List<Triple> causDiffUnsafe = rewriter.blankNodesToVars(UtilFunctions.flatten(
                        rewriter.rewrite_caus(new OpBGP(BasicPattern.wrap(Collections.singletonList(diffTriple))))));
                    // Making sure blank nodes don't hinder execution of the query
                    for (Triple causT : causDiffUnsafe) {

                        // IF the diff causT triggers new triples, then blank nodes will act like existential vars
                        // So we have to change  them to fresh variables
                        Node s = causT.getSubject(); 
                        Node o = causT.getObject();
                        // Variables other than x get fresh names that are recorded in sub, so they
                        // cannot collide with variables already used in the where clause.
                        if (s.isVariable() && !x.equals(s)) {
                            String sName = FaintHeartedSemantics.Substitution.freshVar(sub.getUsedVars(), 
                                s.toString().toUpperCase().substring(1));
                            s = NodeFactory.createVariable(sName);
                            sub.addUsedVar(sName);
                        }
                        if (o.isVariable() && !x.equals(o)) {
                            String oName = FaintHeartedSemantics.Substitution.freshVar(sub.getUsedVars(), 
                                o.toString().toUpperCase().substring(1));
                            o = NodeFactory.createVariable(oName);
                            sub.addUsedVar(oName);
                        }

                        
                        causDiff.add(Triple.create(s, causT.getPredicate(), o));
                    }
                } else {
                    causDiff.add(diffTriple);
                }
            }

            for (Triple causT : causDiff) { // for each different from axiom
                // A, C => sameas(a,b) ====>  A, B, C => type(x, ?a) 
                // D|E => differentFrom(a1,b1) ====> not(A , C) | not (Db, Cb) | not (Da, Ca)

                // Producing the check for this line
                // first check if all the (non-)param values are also deleted in the update
                // first create the minus for type(b, ?a)

                String clash = String.format("{%s}", FaintHeartedSemantics.print(causT));

                // When the clash is a type triple, each deleted type triple of the same class adds
                // one filter, which drops the bindings where that deletion already removes the
                // clash.
                if (causT.predicateMatches(TYPE)) { // in case of two type triples
                    for (Triple tdel : tplDeletef) {
                        if (!tdel.predicateMatches(TYPE) || !tdel.objectMatches(causT.getObject())) {
                            continue;
                        }
                        // if this is a type-triple with the same class
                        Node z = tdel.getSubject();
                        if (z.isVariable()) {
                            // Renames z to the inserted subject, so NOT EXISTS matches only when
                            // the deleted instance is the one being inserted.
                            FaintHeartedSemantics.Substitution newSub = new FaintHeartedSemantics.Substitution(sub.getUsedVars(), z.getName(), xVal);
                            updateMod.getWherePattern().visit(newSub);
                            clash += String.format("\n\t\t FILTER NOT EXISTS {%s%s} ", newSub.output.toString(), x.isVariable() ? ""
                                    : String.format(" FILTER(?%s = %s)", newSub.getSub(z.getName()), FmtUtils.stringForNode(x)));
                        } else {
                            // A constant deleted subject cannot be substituted, so the clash is
                            // kept only where x is another resource.
                            clash += String.format("\n\t\t FILTER(%s != %s) ", UtilFunctions.addEnclosingURI(z.getURI()), FmtUtils.stringForNode(x));
                        }
                    }
                } else { // if not both are type triples
                    for (Triple tdel : tplDeletef) {                        
                        
                        if (! tdel.predicateMatches(causT.getPredicate())) {
                            continue;
                        }
                        // We want to predict whether in a =/= b, a thing that was originally deleted is INSERTED again as causT
                        // this is only necessary if there exists an insert pattern in the where clause that generates causT
                        Node[] delSO     = {tdel.getSubject(), tdel.getObject()};
                        Node[] causSO    = {causT.getSubject(), causT.getObject()};
                        String[] causVal = new String[2];
                        for (int i = 0; i < causSO.length; i++) {
                            // Variables keep their bare name and URIs get their enclosing form, so
                            // either can be pasted straight into the filter text.
                            causVal[i] = causSO[i].isVariable() ? causSO[i].getName() : UtilFunctions.addEnclosingURI(causSO[i].getURI());
                        }
                        FaintHeartedSemantics.Substitution newSub   = new FaintHeartedSemantics.Substitution(sub.getUsedVars());   
                        String strFilter      = "";
                        boolean addBoundCheck = true; 
                        // A variable in the deletion is replaced by the clash value. A constant in
                        // the deletion becomes an equality filter and turns off the bound check.
                        for (int i = 0; i < 2; i++) {
                            
                            if (delSO[i].isVariable()) {
                                newSub.setSub(delSO[i].getName(), causVal[i]);
                                // The bound check is kept only when the clash term is itself a
                                // variable that occurs in the where clause.
                                if (!causSO[i].isVariable() || !vc.getVars().contains(causSO[i].getName())) {
                                    addBoundCheck = false;
                                }
                            } else {
                                strFilter += (strFilter.isEmpty() ? "" : " && ") + String.format("%s%s = %s", causSO[i].isVariable() ? "?" : "", causVal[i], FmtUtils.stringForNode(delSO[i]));
                                addBoundCheck = false;
                            }
                            
                        }
                        if (addBoundCheck) {
                            // Example: deletion (?a p ?b) and clash (?u p ?v), with u and v both
                            // in the where clause, gives FILTER( bound(?u) && bound(?v) ).
                            strFilter += (strFilter.isEmpty() ? "" : " &&") + String.format(" bound(?%s) && bound(?%s) ", causVal[0], causVal[1]);
                        }
                        updateMod.getWherePattern().visit(newSub);
                        if (strFilter.isEmpty()) {
                            clash += String.format("\n\t\t FILTER NOT EXISTS {%s} ", newSub.output.toString());
                        } else {
                            clash += String.format("\n\t\t FILTER NOT EXISTS {{%s} FILTER(%s)} ", 
                                newSub.output.toString(), strFilter);
                        }
                        // Later substitutions start from this one's used variables, so fresh names
                        // stay distinct across iterations.
                        sub = newSub;
                    }
                }
               
 
                // Each clash triple becomes its own UNION branch, so the ASK holds if any one
                // clash survives its NOT EXISTS blocks.
                if (! rewWhere.isEmpty()) {
                    rewWhere += "\n UNION ";
                }
                rewWhere += String.format("{%s}", clash);

            }

        }

         // replacing an empty rewriting with "False"
        if (rewWhere.isEmpty()) {
            // With no possible clash the pattern can never match, so the ASK answers false.
            rewWhere = "FILTER(False)";
        }

         // constructing prefixes  
        String px = "PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n"  +
                "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n";

        // The original where pattern is joined with the union of clashes, so a clash is only
        // reported for bindings the update would actually use.
        String strQuery = String.format(px + "ASK WHERE {" + "{%s}.\n {%s}}", updateMod.getWherePattern().toString(), rewWhere);

        System.out.println("\n\n" + strQuery + "\n");

        return QueryFactory.create(strQuery);
        }

        // Reached only when the insert clause is empty, since the whole rewriting runs inside that
        // branch.
        return QueryFactory.create("ASK WHERE { FILTER(False) }");
    }
    
    
    String lastElt(String URI) {
        if (URI == null) {
            URI = "";
        }
        int lastSlash = URI.lastIndexOf('/');

        if (lastSlash < 0) {
            return URI;
        }

        return URI.substring(lastSlash).replaceAll("#>", "");
    }
    
    
    /**
     * Free variables are those of the rewritten delete that do not occur in the original delete.
     * Repeats are kept, since lists are used.
     */
    private List<Node> getFreeVariables(List<Triple> deleteBGPs, List<Triple> rewDeleteBGPs) {
        
        List<Node> freeVars = new ArrayList<Node>();
        List<Node> delVars      = getVariables(deleteBGPs);
        List<Node> rewDelVars   = getVariables(rewDeleteBGPs);

        for (Node var : rewDelVars) {
            if (! delVars.contains(var)) {
                freeVars.add(var);
            }
        }
        
        
        return freeVars;    
     
    }
    
    
    /**
     * Only subject and object positions are scanned, so a predicate variable is never collected,
     * and a repeated variable is added more than once.
     */
    private List<Node> getVariables(List<Triple> triples) {
        List<Node> vars = new ArrayList<Node>();
        for (Triple triple : triples) {
                if (triple.getSubject().isVariable()) {
                    vars.add(triple.getSubject());
                } 
                if (triple.getObject().isVariable()) {
                    vars.add(triple.getObject());
                } 
        }        
        return vars;
    }

  
    
    /**
     * Starts empty so the insert branch can iterate it even when the delete clause is empty.
     */
    private List<Node> freeVars = new ArrayList<Node>();
    public List<Node> getVarsInWhere() {
        return freeVars;
    }
    public void setVarsInWhere(List<Node> freeVars) {
        this.freeVars = freeVars;
    }
    
    
    public static void main(String[] args) throws IOException {      

         // The store directory is removed first, so every run loads and materializes the ontology
         // from scratch.
         FileUtils.deleteDirectory(new File("./TDB/tdbMat1"));
         TripleStore ts = new TripleStore("./TDB/tdbMat1");
         ts.init("src/Ontologies/DL15.ttl", "TTL");
         ts.materialize();

        
        for (int i = 1;  i <= 7; i++) {
         
            
            String strUpdateFile = "src/Updates/DL15safe" + i + ".ru";
            File f = new File(strUpdateFile);
            // Update files are numbered from 1, and the loop stops at the first missing number.
            if (! f.exists() || f.isDirectory()) {
                break;
            }
            System.out.println(" i = " + i);
            
         ts.getDataset().begin(ReadWrite.WRITE);
 
         
         
         UpdateRequest update = UpdateFactory.create(UtilFunctions.readFile(strUpdateFile));
         
         
         Stopwatch sw = new Stopwatch();
         sw.start();
         
             CautiousAsk test = new CautiousAsk(ts);
             Query query      = test.rewriteCautiousAskQuery(update);
             QueryExecution qexec = QueryExecutionFactory.create(query, ts.getDataset());                    
             // The brave rewriting runs only when the cautious ASK finds no clash.
             boolean runBrave = ! qexec.execAsk();            
             qexec.close();
             if (runBrave) {
                 BraveSemantics brave = new BraveSemantics(ts);
                 UpdateRequest rewUpdate  = brave.rewriteSemMat2Brave(update);
                 ts.runUpdate(rewUpdate);             
             }             
         sw.stop();

         System.out.println(sw.getTime() + "ms needed for ask query");
         // Aborting discards this update, so each file runs against the same materialized store.
         ts.getDataset().abort();
        }
    }
}
