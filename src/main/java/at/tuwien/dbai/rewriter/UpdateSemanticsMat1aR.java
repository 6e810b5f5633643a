/*
 * Rewrites both the DELETE and the INSERT triples of a single SPARQL modify operation with one
 * CauseEffectRewriter built from the store's TBox, keeps the WHERE pattern as written, and runs
 * the resulting update string. The update and a following materialize call share one write
 * transaction, so a single commit stores the changed data and what is derived again from it.
 */
package at.tuwien.dbai.rewriter;

import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.sparql.algebra.op.OpBGP;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.Quad;
import com.hp.hpl.jena.sparql.modify.request.UpdateModify;
import com.hp.hpl.jena.update.Update;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * This class implements a simple approach for updating
 * ontology - rewriting update into the Insert and the Delete
 * clause and then running materialization
 */

public class UpdateSemanticsMat1aR {

    private TripleStore tripleStore;

    public UpdateSemanticsMat1aR(TripleStore tripleStore){
        this.tripleStore = tripleStore;
    }

    public void executeSemanticsMat1aR(UpdateRequest update){

        Stopwatch sw = new Stopwatch();
        sw.start();
        String strUpdate = "";
        List<Update> updates = update.getOperations();
        // Only the first operation is handled, and it must be a modify operation or the cast
        // throws.
        UpdateModify updateMod = (UpdateModify)updates.get(0);


        // One rewriter serves both clauses, so both are rewritten against the same TBox.
        CauseEffectRewriter rewriter = new CauseEffectRewriter(tripleStore.getOntTBox());
        List<Quad> deleteQuads = updateMod.getDeleteQuads();
        List<Quad> insertQuads = updateMod.getInsertQuads();
        if(deleteQuads != null && deleteQuads.size() != 0){

            BasicPattern bgpDelete = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(deleteQuads));
            Set<List<Triple>> rewDelete = rewriter.rewrite_eff(new OpBGP(bgpDelete));
            // Flattening merges the set of rewritten triple lists into a single list so all of
            // them go in one DELETE clause.
            List<Triple> rewDeletef = UtilFunctions.flatten(rewDelete);
            strUpdate += "DELETE { " + UtilFunctions.createUpdate(rewDeletef);
            
        }

        if(insertQuads != null && insertQuads.size() != 0){

            BasicPattern bgpInsert = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(insertQuads));

            Set<List<Triple>> rewInsert = rewriter.rewrite_eff(new OpBGP(bgpInsert));
            List<Triple> rewInsertf = UtilFunctions.flatten(rewInsert);
            strUpdate += "INSERT { " + UtilFunctions.createUpdate(rewInsertf);
        }

        // Both rewritten clauses are matched against the same WHERE pattern, so their variables
        // take the bindings of the original query.
        strUpdate += "WHERE " + updateMod.getWherePattern().toString();
        sw.stop();
        System.out.println(sw.getTime() + "ms for rewriting update.");
        System.out.println("The rewritten update:\n " + strUpdate);
        UpdateRequest rewUpdate = UtilFunctions.createUpdate(strUpdate);

        Dataset ds = tripleStore.getDataset();
        ds.begin(ReadWrite.WRITE);
        tripleStore.runUpdate(rewUpdate);
        // Materialization runs after the update so inferred triples follow the data the update
        // left and added.
        tripleStore.materialize();
        ds.commit();
        ds.end();
    }


    public static void main(String[] args) throws IOException {
	
        System.out.println("Running SemMat1aR (rew delete + rew insert + re-materialization) ...");
        
        TripleStore ts = new TripleStore("./TDB/tdbMat1aR");
        ts.init("src/Ontologies/universityRDFS.owl", "RDF/XML");

        UpdateRequest update = UpdateFactory.create(UtilFunctions.readFile("src/Updates/lubm03.ru"));
        System.out.println("Original update:\n" + update.toString());
        UpdateSemanticsMat1aR test = new UpdateSemanticsMat1aR(ts);

        Stopwatch sw = new Stopwatch();
        sw.start();
        test.executeSemanticsMat1aR(update);
        sw.stop();
        System.out.println(sw.getTime() + "ms needed for update and materialization");

    }

}
