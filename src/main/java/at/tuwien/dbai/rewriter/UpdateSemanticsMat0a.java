/*
 * Rewrites only the INSERT part of a single SPARQL modify operation and runs the result against
 * the triple store. The DELETE triples are copied as written, while the INSERT triples go through
 * CauseEffectRewriter with the store's TBox. Both pieces and the original WHERE pattern are joined
 * into one update string, which is parsed and executed inside a single write transaction. The
 * printed rewriting time covers only building that string.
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
 * Evaluates a SPARQL update by keeping the original DELETE clause
 * and rewriting the INSERT clause against the ontology TBox.
 */

public class UpdateSemanticsMat0a {

    /**
     * Static, so every construction replaces the store that all instances of this class use.
     */
    private static TripleStore tripleStore;

    public UpdateSemanticsMat0a(TripleStore tripleStore){
        UpdateSemanticsMat0a.tripleStore = tripleStore;
    }

    public void executeSemanticsMat0a(UpdateRequest update){

        Stopwatch sw = new Stopwatch();
        sw.start();
        String strUpdate = "";
        List<Update> updates = update.getOperations();
        // Only the first operation of the request is handled, and it must be a modify
        // (DELETE/INSERT ... WHERE) operation or the cast throws.
        UpdateModify updateMod = (UpdateModify)updates.get(0);
        List<Quad> deleteQuads = updateMod.getDeleteQuads();
        List<Quad> insertQuads = updateMod.getInsertQuads();

        if(deleteQuads != null && deleteQuads.size() != 0){
            List<Triple> deleteTriples = UtilFunctions.convertQuadToTriples(deleteQuads);
            strUpdate += "DELETE { " + UtilFunctions.createUpdate(deleteTriples);
        }
        if(insertQuads != null && insertQuads.size() != 0){

            BasicPattern bgpInsert = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(insertQuads));
            CauseEffectRewriter rewriter = new CauseEffectRewriter(tripleStore.getOntTBox());
            // The rewriter returns a set of triple lists; flattening joins them into one list so
            // all rewritten triples land in a single INSERT clause.
            Set<List<Triple>> rewInsert = rewriter.rewrite_eff(new OpBGP(bgpInsert));
            List<Triple> rewInsertf = UtilFunctions.flatten(rewInsert);
            strUpdate += "INSERT { " + UtilFunctions.createUpdate(rewInsertf);

        }
        // The WHERE pattern is reused unchanged, so the kept DELETE triples and the rewritten
        // INSERT triples take their bindings from the same solutions.
        strUpdate += "WHERE " + updateMod.getWherePattern();
        sw.stop();
        System.out.println(sw.getTime() + "ms needed for rewriting update.");
        System.out.println("Rewritten update:\n " + strUpdate);

        //when writing to the dataset, call dataset.begin() before and end() at the end
        UpdateRequest updateReq = UtilFunctions.createUpdate(strUpdate);
        Dataset ds = tripleStore.getDataset();
        // The update runs between begin and commit so its changes to the dataset are written as
        // one transaction.
        ds.begin(ReadWrite.WRITE);
        tripleStore.runUpdate(updateReq);
        ds.commit();
        ds.end();
    }

    public static void main(String[] args) throws IOException {
	
        System.out.println("Running SemMat0a (original delete + rewritten insert) ...");
        TripleStore ts = new TripleStore("./TDB/tdbMat10");
        // The ABox file is loaded as N3 into the TDB directory before the update is read and
        // applied.
        ts.init("src/Ontologies/familyABox.ttl", "N3");

        UpdateRequest update = UpdateFactory.create(UtilFunctions.readFile("src/Updates/lubm03.ru"));
        UpdateSemanticsMat0a test = new UpdateSemanticsMat0a(ts);

        Stopwatch sw = new Stopwatch();
        sw.start();
        test.executeSemanticsMat0a(update);
        sw.stop();
        System.out.println(sw.getTime() + "ms needed for update");
    }
}
