/*
 * Runs an update request unchanged and then calls reduce() on the store, both inside one write
 * transaction that is committed together. main takes the store location and the update file, plus
 * an optional ontology and its type, reads the update from that file, and prints the total time.
 */
package at.tuwien.dbai.rewriter;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;

import java.io.IOException;

public class UpdateSemanticsRed0 {
    private TripleStore tripleStore;

    public UpdateSemanticsRed0(TripleStore tripleStore) {
        this.tripleStore = tripleStore;
    }

    public void executeSemanticsRed0(UpdateRequest update) {

        Dataset ds = tripleStore.getDataset();
        ds.begin(ReadWrite.WRITE);
        tripleStore.runUpdate(update);
        // reduce() runs after the update inside the open transaction, so it works on the updated
        // data and is committed together with it.
        tripleStore.reduce();
        ds.commit();
        ds.end();
    }

    public static void main(String args[]) throws IOException {

        System.out.println("Running SemRed0 (update + reduce) ...");

        String sparqlEndpointArg = "";
        String updateArg = "";
        String ontologyArg = null;
        String ontologyTypeArg = null;
        if (args.length >= 2) {
            if (args[0] != null)
                sparqlEndpointArg = args[0];
            else {
                System.err.println("Triplestore is not specified as the first argument!");
                return;
            }

            if (args[1] != null)
                updateArg = args[1];
            else {
                System.err.println("Update query is not specified as the second argument!");
                return;
            }
            // The ontology pair is loaded only when exactly four arguments are given; with three
            // arguments the third is ignored.
            if (args.length == 4 && args[2] != null && args[3] != null) {
                ontologyArg = args[2];
                ontologyTypeArg = args[3];
            }
        } else {
            System.err.println("At least two arguments are needed!");
            return;
        }

        TripleStore ts = new TripleStore(sparqlEndpointArg);
        if (ontologyArg != null && ontologyTypeArg != null)
            ts.init(ontologyArg, ontologyTypeArg);

        // The whole file content is parsed as the update, so invalid SPARQL makes
        // UpdateFactory.create throw before any store access.
        UpdateRequest update = UpdateFactory.create(
                UtilFunctions.readFile(updateArg));

        Stopwatch sw = new Stopwatch();
        sw.start();
        UpdateSemanticsRed0 test = new UpdateSemanticsRed0(ts);
        test.executeSemanticsRed0(update);
        sw.stop();

        System.out.println(sw.getTime() + "ms needed for update and reduce");

    }
}
