/*
 * Applies a single SPARQL modify operation by computing its concrete triples in Java rather than
 * running it as SPARQL. The WHERE clause is queried once per template, and each solution fills in
 * the DELETE and INSERT triples. The delete list is then grown with the deductions that RDFS ABox
 * rules make from those triples alone. Reading happens in read transactions, after which one write
 * transaction removes the delete list, adds the insert list and calls materialize before
 * committing.
 */
package at.tuwien.dbai.rewriter;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.GraphUtil;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.InfModel;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.Quad;
import com.hp.hpl.jena.sparql.graph.GraphFactory;
import com.hp.hpl.jena.sparql.modify.request.UpdateModify;
import com.hp.hpl.jena.sparql.syntax.Element;
import com.hp.hpl.jena.update.Update;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Evaluates a SPARQL update over a materialized ontology. The
 * DELETE and INSERT patterns are instantiated with the results of
 * the WHERE clause; the triples to delete are extended with their
 * RDFS ABox deductions. After the triples are removed and added,
 * the materialization is run again.
 */
public class UpdateSemanticsMat1a {

    private TripleStore tripleStore;

    public UpdateSemanticsMat1a(TripleStore tripleStore){
        this.tripleStore = tripleStore;
    }

    public void executeSemanticsMat1a(UpdateRequest update){

        Stopwatch sw = new Stopwatch();
        sw.start();

        List<Update> updates = update.getOperations();
        // Only the first operation is used; anything other than a modify operation fails this
        // cast.
        UpdateModify updateMod = (UpdateModify)updates.get(0);

        List<Quad> deleteQuads = updateMod.getDeleteQuads();
        List<Quad> insertQuads = updateMod.getInsertQuads();

        List<Triple> ABoxDel = null;
        List<Triple> ABoxIns = null;

        if(deleteQuads != null && deleteQuads.size() != 0){
            BasicPattern bgpDelete = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(deleteQuads));
            Dataset dsRead = tripleStore.getDataset();
            dsRead.begin(ReadWrite.READ);
            ABoxDel = instantiateBGPs(bgpDelete, updateMod.getWherePattern());
            
            // The triples to delete are placed in a separate in-memory graph so the rules infer
            // only from them, not from the whole store.
            Graph g = GraphFactory.createDefaultGraph();
            for(Triple delTriple : ABoxDel){
                g.add(delTriple);
            }
            Model modABoxDel = ModelFactory.createModelForGraph(g);
            InfModel infABoxDel = tripleStore.runRDFSABoxRules(modABoxDel);
            // Deductions are appended after the instantiated triples; for example, if the rules
            // derive (:a rdf:type :Person) from the deleted (:a rdf:type :Student), that derived
            // triple is removed too.
            ABoxDel.addAll(getTriples(infABoxDel.getDeductionsModel()));
            dsRead.end();
        }

        if(insertQuads != null && insertQuads.size() != 0){
            BasicPattern bgpInsert = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(insertQuads));
            Dataset dsRead = tripleStore.getDataset();
            dsRead.begin(ReadWrite.READ);
            ABoxIns = instantiateBGPs(bgpInsert, updateMod.getWherePattern());
            dsRead.end();
        }

        sw.stop();
        System.out.println(sw.getTime() + "ms needed for rewriting update.");

        Dataset ds = tripleStore.getDataset();
        ds.begin(ReadWrite.WRITE);
        // Null here means the update had no DELETE template, unlike an empty list, which comes
        // from a WHERE clause with no solutions.
        if(ABoxDel != null)
            tripleStore.removeTriples(ABoxDel);
        if(ABoxIns != null)
            tripleStore.addTriples(ABoxIns);
        // Materialization runs after both the removal and the addition and inside the same
        // transaction, so the commit stores the changed data together with what is derived again
        // from it.
        tripleStore.materialize();
        ds.commit();
        ds.end();
    }

    private List<Triple> getTriples(Model model){
        List<Triple> triples = new ArrayList<Triple>();
        // Collects every triple of the model's graph into a new list; given a deductions model,
        // that is only the derived triples.
        Iterator<Triple> iterator = GraphUtil.findAll(model.getGraph());
        while(iterator.hasNext()){
            triples.add(iterator.next());
        }
        return triples;
    }

    /**
     * Runs the WHERE clause as a SELECT * query and, for each solution, copies every template
     * triple with its variable subject and object replaced by their bindings. Predicates are never
     * substituted, and a variable left unbound stays a variable. For two solutions binding ?x to
     * :a and :b, the template (?x :p :c) yields (:a :p :c) and (:b :p :c).
     */
    private List<Triple> instantiateBGPs(BasicPattern bgps, Element where){
        String strWhereQuery = "SELECT * WHERE " + where.toString();

        ResultSet rs = tripleStore.getResultsFromQuery(strWhereQuery);
        List<Triple> newTriples = new ArrayList<Triple>();
        while (rs.hasNext()){
            QuerySolution sol = rs.nextSolution();
            List<Triple> triples = bgps.getList();
            for(Triple bgpTriple : triples){
                Node subject = bgpTriple.getSubject();
                Node predicate = bgpTriple.getPredicate();
                Node object = bgpTriple.getObject();

                if(bgpTriple.getSubject().isVariable() && sol.contains(bgpTriple.getSubject().toString()))
                    subject = sol.get(bgpTriple.getSubject().toString()).asNode();

                if(bgpTriple.getObject().isVariable() && sol.contains(bgpTriple.getObject().toString()))
                    object = sol.get(bgpTriple.getObject().toString()).asNode();

                Triple newTriple = Triple.create(subject, predicate, object);
                // A triple produced by several solutions or template triples is kept once, so the
                // returned list has no duplicates.
                if(!newTriples.contains(newTriple))
                    newTriples.add(newTriple);

            }
        }
        return newTriples;
    }
    

    public static void main(String[] args) throws IOException {
	
        System.out.println("Running SemMat1a (mat delete + orig insert + re-materialization) ...");
        
        TripleStore ts = new TripleStore("./TDB/tdbMat1a");
        ts.init("src/Ontologies/universityRDFS.owl", "RDF/XML");

        UpdateRequest update = UpdateFactory.create(UtilFunctions.readFile("src/Updates/lubm03.ru"));
        System.out.println("Original update:\n" + update.toString());
        UpdateSemanticsMat1a test = new UpdateSemanticsMat1a(ts);

        Stopwatch sw = new Stopwatch();
        sw.start();
        test.executeSemanticsMat1a(update);
        sw.stop();
        System.out.println(sw.getTime() + "ms needed for update and materialization");

    }
}
