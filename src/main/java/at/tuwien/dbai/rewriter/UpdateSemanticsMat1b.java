/*
 * Applies a single SPARQL modify operation over the two datasets held by the triple store. The
 * DELETE and INSERT templates are filled in from WHERE solutions while a read transaction is open
 * on the second dataset. Then both datasets are opened for writing while the triples are removed,
 * added and materialized, and each is committed in turn. The instantiated lists may repeat
 * triples, since nothing removes duplicates.
 */
package at.tuwien.dbai.rewriter;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.Quad;
import com.hp.hpl.jena.sparql.modify.request.UpdateModify;
import com.hp.hpl.jena.sparql.syntax.Element;
import com.hp.hpl.jena.update.Update;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class implements a simple approach for updating
 * ontology - the original DELETE and INSERT patterns are
 * instantiated with the results of the WHERE clause, applied,
 * and then the materialization is run again.
 */

public class UpdateSemanticsMat1b {

    private TripleStore tripleStore;

    public UpdateSemanticsMat1b(TripleStore tripleStore){
        this.tripleStore = tripleStore;
    }

    public void executeSemanticsMat1b(UpdateRequest update){
        Stopwatch sw = new Stopwatch();
        sw.start();
        List<Update> updates = update.getOperations();
        // Only the first operation is handled; any kind other than a modify operation fails this
        // cast.
        UpdateModify updateMod = (UpdateModify)updates.get(0);
        List<Quad> deleteQuads = updateMod.getDeleteQuads();
        List<Quad> insertQuads = updateMod.getInsertQuads();

        List<Triple> ABoxDel = null;
        List<Triple> ABoxIns = null;

        if(deleteQuads != null && deleteQuads.size() != 0){
            BasicPattern bgpDelete = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(deleteQuads));
            Dataset dsRead = tripleStore.getDataset2();
            // A read transaction on the second dataset is open while the WHERE query runs and the
            // template is filled.
            dsRead.begin(ReadWrite.READ);
            ABoxDel = instantiateBGPs(bgpDelete, updateMod.getWherePattern());
            dsRead.end();
        }

        if(insertQuads != null && insertQuads.size() != 0){
            BasicPattern bgpInsert = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(insertQuads));
            Dataset dsRead = tripleStore.getDataset2();
            dsRead.begin(ReadWrite.READ);
            ABoxIns = instantiateBGPs(bgpInsert, updateMod.getWherePattern());
            dsRead.end();
        }

        sw.stop();
        System.out.println(sw.getTime() + "ms needed for rewriting update.");

        Dataset ds = tripleStore.getDataset();
        ds.begin(ReadWrite.WRITE);
        Dataset dsImp = tripleStore.getDataset2();
        // Both datasets take write transactions before any change, so removal, addition and
        // materialization all happen while each is open.
        dsImp.begin(ReadWrite.WRITE);
        if(ABoxDel != null)
            tripleStore.removeTriples(ABoxDel);
        if(ABoxIns != null)
            tripleStore.addTriples(ABoxIns);
        tripleStore.materialize();
        // The first dataset commits before the second; each commit and end pair closes its own
        // transaction.
        ds.commit();
        ds.end();
        dsImp.commit();
        dsImp.end();

    }

    /**
     * Fills the templates from each WHERE solution, replacing bound variable subjects and objects
     * and leaving predicates untouched. There is no duplicate check: three solutions and two
     * template triples give six triples, even if some are equal.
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

                newTriples.add(Triple.create(subject, predicate, object));
            }
        }
        return newTriples;
    }


    public static void main(String[] args) throws IOException {
	
        System.out.println("Running SemMat1b (orig delete + orig insert + re-materialization) ...");
        
        // The store is built over two TDB directories, loaded from an RDF/XML file and
        // materialized once before the update is applied.
        TripleStore ts = new TripleStore("./TDB/tdbMatA", "./TDB/tdbMatB");
        ts.init("src/Ontologies/Universities0-9.owl", "RDF/XML");
        ts.materialize();

        UpdateRequest update = UpdateFactory.create(UtilFunctions.readFile("src/Updates/lubm03.ru"));
        
        UpdateSemanticsMat1b test = new UpdateSemanticsMat1b(ts);

        Stopwatch sw = new Stopwatch();
        sw.start();
        test.executeSemanticsMat1b(update);
        sw.stop();
        System.out.println(sw.getTime() + "ms needed for update and materialization");

        String query = UtilFunctions.readFile("src/Queries/lubm1.rq");
        // The query runs inside a read transaction on the second dataset, opened before it and
        // ended after it.
        ts.getDataset2().begin(ReadWrite.READ);
        ts.runQuery(query);
        ts.getDataset2().end();
    }
}
