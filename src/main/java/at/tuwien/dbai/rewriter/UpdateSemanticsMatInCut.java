/*
 * Turns the deletion of one TBox triple <S> <P> <O> into an update that removes <P> edges into <O>
 * from <S> and from every node reachable from <S> by a chain of <P>. It then runs that update and
 * rematerializes the TBox in one write transaction. The update is built as a string, parsed by
 * UtilFunctions.createUpdate, and run through TripleStore. main reads the store location and the
 * update file from its arguments and times the whole call.
 */
package at.tuwien.dbai.rewriter;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.sparql.core.Quad;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.modify.request.UpdateModify;
import com.hp.hpl.jena.update.Update;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;

import java.io.IOException;
import java.util.List;

public class UpdateSemanticsMatInCut {
    private TripleStore tripleStore;

    public UpdateSemanticsMatInCut(TripleStore tripleStore) {
        this.tripleStore = tripleStore;
    }

    public void executeSemanticsMatInCut(UpdateRequest update) {
        Stopwatch sw = new Stopwatch();
        sw.start();
        List<Update> updates = update.getOperations();
        // The request's first operation must be a modify with at least one DELETE quad; only the
        // first quad is used, and the INSERT and WHERE parts of the input are ignored.
        UpdateModify updateMod = (UpdateModify) updates.get(0);

        // We assume only delete in the Tbox update
        List<Quad> deleteQuads = updateMod.getDeleteQuads();

        Triple delTboxTriple = deleteQuads.get(0).asTriple();
        // A Jena variable prints as "?X", so it can be concatenated straight into the query text.
        Node var = Var.createVariable("X");
        String pathPredicate = "(<" + delTboxTriple.getPredicate() + ">)*";

        // A predicate whose IRI text contains subClassOf or subPropertyOf is written with the
        // rdfs: prefix in the path; any other predicate keeps the (<P>)* form built above.
        if (delTboxTriple.getPredicate().toString().indexOf("subClassOf") != -1)
            pathPredicate = "(rdfs:subClassOf)*";
        else if (delTboxTriple.getPredicate().toString().indexOf("subPropertyOf") != -1)
            pathPredicate = "(rdfs:subPropertyOf)*";


        String deleteTriple = var + " <"+ delTboxTriple.getPredicate() + "> " + "<"
                + delTboxTriple.getObject() + ">";
        String updateStr = "DELETE { " + deleteTriple + " . } INSERT {} ";

        // For <B> rdfs:subClassOf <C> this gives WHERE { ?X <P> <C> . <B> (rdfs:subClassOf)* ?X .
        // }; because * allows zero steps, ?X = <B> matches too, so the stated triple is deleted
        // along with the same edge from each class reachable from <B>.
        String whereClause = " WHERE { " + deleteTriple + " ."
                + " <" + delTboxTriple.getSubject() + "> " + pathPredicate
                + " " + var + " . }";

        updateStr += whereClause;

        sw.stop();

        System.out.println(sw.getTime() + "ms needed for rewriting update.");
        System.out.println("Rewritten update:\n " + updateStr);
        // Create the rewritten update
        UpdateRequest updateReq = UtilFunctions.createUpdate(updateStr);

        Dataset ds = tripleStore.getDataset();

        ds.begin(ReadWrite.WRITE);
        tripleStore.runUpdate(updateReq);
        // The TBox is rematerialized after the deletion and within the same transaction, so both
        // are committed together.
        tripleStore.materializeTBox();
        ds.commit();
        ds.end();

    }

    public static void main(String args[]) throws IOException {

        System.out.println("Running SemMatInboundCut (rew delete + materialization) ...");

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
            // The ontology pair is loaded only when exactly four arguments are given.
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

        UpdateRequest update = UpdateFactory.create(
                UtilFunctions.readFile(updateArg));

        Stopwatch sw = new Stopwatch();
        sw.start();
        UpdateSemanticsMatInCut test = new UpdateSemanticsMatInCut(ts);
        test.executeSemanticsMatInCut(update);
        sw.stop();

        System.out.println(sw.getTime() + "ms needed for update and materialize");

    }
}
