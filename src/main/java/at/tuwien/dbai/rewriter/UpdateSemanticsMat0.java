/*
 * Applies a SPARQL update to a TDB store and then re-materializes the store, both inside one write
 * transaction that a single commit finishes. The static main is a command-line runner: it opens a
 * store directory, optionally loads an ontology, parses an update file, and times one call to
 * executeSemanticsMat0 with Stopwatch.
 */
package at.tuwien.dbai.rewriter;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.update.Update;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;

import java.io.IOException;
import java.util.List;

public class UpdateSemanticsMat0 {

	/**
	 * The store is held in a static field, so every constructor call replaces it for all
	 * instances; executeSemanticsMat0 always uses the store passed most recently.
	 */
	private static TripleStore tripleStore = null;

	public UpdateSemanticsMat0(TripleStore tripleStore) {
		UpdateSemanticsMat0.tripleStore = tripleStore;
	}
	
	//Re-materialization
	public void executeSemanticsMat0(UpdateRequest update) {
		
		// The update and the materialization run in the same write transaction, so commit makes
		// both visible together; if either of them throws, commit and end are not reached.
		Dataset ds = tripleStore.getDataset();
		
		ds.begin(ReadWrite.WRITE);
		tripleStore.runUpdate(update);
		tripleStore.materialize();
		ds.commit();
		ds.end();
		
	}
	
	public static void main(String[] args) throws IOException {
		
		System.out.println("Running SemMat0 (original update + re-materialization) ...");
		
		String storeArg = "";
		String updateArg = "";
		
		String ontologyArg = null;
		String ontologyTypeArg = null;
		
		// Two arguments (store directory and update file) are required; a third argument is
		// ignored unless a fourth is also given, and then both are used as the ontology file and
		// its type.
		if(args.length >= 2) {
			
			if(args[0] != null) {
				storeArg = args[0];
			}
			else {
				System.err.println("Triplestore is not specified as the first argument!");
				return;
			}
			
			if(args[1] != null) {
				updateArg = args[1];
			}
			else {
				System.err.println("Update request is not specified as the second argument!");
				return;
			}
			
			//Optionally, if there is an ontology and its type specified
			if(args.length == 4) {
				
				if(args[2] != null && args[3] != null) {
					ontologyArg = args[2];
					ontologyTypeArg = args[3];
				}
			}
		}
		else {
			System.err.println("At least two arguments are needed!");
			return;
		}
		
		TripleStore ts = new TripleStore(storeArg);
		
		// Without an ontology, the store is used as it already is on disk and nothing is loaded
		// into it.
		if(ontologyArg != null && ontologyTypeArg != null) {
			ts.init(ontologyArg, ontologyTypeArg);
		}
		
		// Any read failure or parse error here propagates out of main before any timing starts.
		UpdateRequest update = UpdateFactory.create(UtilFunctions.readFile(updateArg));
		
		UpdateSemanticsMat0 semantics = new UpdateSemanticsMat0(ts);
		
		List<Update> updates = update.getOperations();
		// The request must hold at least one operation, or this get throws. Only that first
		// operation is printed.
		Update firstUpdate = updates.get(0);
		System.out.println("Update request:\n"+firstUpdate.toString());
		
		Stopwatch sw = new Stopwatch();
		sw.start();
		semantics.executeSemanticsMat0(update);
		sw.stop();
				
		System.out.println(sw.getTime()+"ms needed for update and materialization");
	}
}
