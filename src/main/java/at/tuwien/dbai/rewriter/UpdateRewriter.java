/*
 * Runs a timing benchmark for one update semantics, or for every one in turn when the semantics is
 * SemALL. It reads six command-line arguments, loads one file of SPARQL updates (".ru") or of
 * query text (".rq"), and builds either a TDB store (TripleStore) or a Sesame store
 * (TripleStoreSesame). It then runs the matching semantics blocks in a fixed order, all on the
 * shared variable ts. Most blocks rebuild the store before each update with clear, init and then
 * materialize, reduce or materializeTBox, outside the stopwatch, so each timed update starts from
 * the same data. The Simple, Brave and FaintHearted blocks instead open one write transaction
 * before their loop and call abort after each update.
 */
package at.tuwien.dbai.rewriter;

import at.tuwien.dbai.rewriter.incons.BraveSemantics;
import at.tuwien.dbai.rewriter.incons.CautiousAsk;
import at.tuwien.dbai.rewriter.incons.FaintHeartedSemantics;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.openrdf.rio.RDFFormat;

public class UpdateRewriter {
	
	/**
	 * Expects exactly six arguments in this order: semantics name, store type ("tdb" or "sesame"),
	 * explicit store directory, initial ontology file, ontology type, and updates file; any other
	 * count prints usage and returns.
	 */
	public static void main(String[] args) throws IOException {
		
		System.out.println("Running Main Entry - Update Rewriter ...");
		
		String expStoreDir = "";
		String impStoreDir = "";
		String storeType = "";
		String updateSemantics = "";
		String initOntology = "";
		String initOntologyType = "";
		String lubmUpdatesFile = "";
		TripleStore ts = null;
		TripleStoreSesame tss = null;
		List<UpdateRequest> benchmarkUpdates = new LinkedList<UpdateRequest>(); 
		List<String> benchmarkSelects = new LinkedList<String>(); 
		List<String> sesameUpdates = new LinkedList<String>();
		
		System.out.println("-------------------------------Initialize the arguments---------------------------------");
		
		if(args.length == 6) {
				
			if(args[0] != null) {
				updateSemantics = args[0];
			}
			else {
				System.err.println("UpdateSemantics is not specified as the first argument!");
				return;
			}
			
			if(args[1] != null) {
				storeType = args[1];
			}
			else {
				System.err.println("StoreType is not specified as the second argument!");
				return;
			}
			
			if(args[2] != null) {
				expStoreDir = args[2];
			}
			else {
				System.err.println("ExplicitStoreDir is not specified as the third argument!");
				return;
			}
			
			if(args[3] != null) {
				initOntology = args[3];
			}
			else {
				System.err.println("InitOntology is not specified as the fourth argument!");
				return;
			}
			
			if(args[4] != null) {
				initOntologyType = args[4];
			}
			else {
				System.err.println("InitOntologyType is not specified as the fifth argument!");
				return;
			}
			
			if(args[5] != null) {
				lubmUpdatesFile = args[5];
			}
			else {
				System.err.println("LubmUpdatesDir is not specified as the sixth argument!");
				return;
			}
		}
		else {
			System.err.println("Number of arguments is not valid! Please specify seven arguments in this order:" +
					"\n-UpdateSemantics" +
					"\n-StoreType" +
					"\n-ExplicitStoreDir" +
					"\n-InitOntology" +
					"\n-InitOntologyType" +
					"\n-LubmUpdatesDir" +
					"\n");
			return;
		}
		
		System.out.println("Done!");
		System.out.println("-------------------------------Initialize LUBM updates---------------------------------");
		
		// This is a substring test, not an extension test: "q1.ru" matches, and a name that holds
		// both ".ru" and ".rq" is loaded by this branch and by the next one.
		if(lubmUpdatesFile.contains(".ru")) {
			
			try {
				String text = UtilFunctions.readFile(lubmUpdatesFile);
				// The file text is stored; the Sesame branch passes this string as it is to runUpdate.
				sesameUpdates.add(text);
				// Only IOException is caught here. On a read failure both lists stay empty, so
				// every semantics loop below runs zero times, while a parse error escapes main.
				benchmarkUpdates.add(UpdateFactory.create(text));
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
		System.out.println("Done!");
		System.out.println("-------------------------------Initialize LUBM queries---------------------------------");
		
		// The query text is stored unparsed, unlike the update text, which goes through
		// UpdateFactory.create.
		if(lubmUpdatesFile.contains(".rq")) {
			
			try {
				benchmarkSelects.add(UtilFunctions.readFile(lubmUpdatesFile));
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
		System.out.println("Done!");
		System.out.println("-------------------------------Initialize Triple Store---------------------------------");
		
		// Only SemMat2 runs on a Sesame store; SemALL takes a TDB store whatever the store type.
		if(storeType.equals("sesame") && !updateSemantics.equals("SemMat2") && !updateSemantics.equals("SemALL")) {
			System.err.println("StoreType sesame is used only by SemMat2!");
			return;
		}
		
		// The branch decides which store object exists. ts stays null unless the tdb path or
		// SemALL is taken, and tss is set only for "sesame" with SemMat2.
		if(updateSemantics.equals("SemALL")) {
		
			// SemALL opens the explicit directory with the single-directory constructor and,
			// unlike the generic tdb path, does not delete the directory first.
			ts = new TripleStore(expStoreDir);	
		}else if(updateSemantics.equals("SemMat1b")){
			
			if(storeType.equals("tdb")) {				
				
				// SemMat1b uses a second directory named after the first plus "Imp", for example
				// "/data/lubm" and "/data/lubmImp"; with a store type other than tdb, ts stays
				// null.
				ts = new TripleStore(expStoreDir, expStoreDir+"Imp");
			}
		} else {
			if(storeType.equals("tdb")) {				
				
				// The explicit directory is deleted before the store opens, so the store starts
				// from an empty directory instead of from data left by an earlier run.
				FileUtils.deleteDirectory(new File(expStoreDir));				
				ts = new TripleStore(expStoreDir);
				
			}
			
			if(storeType.equals("sesame")) {
				
				tss = new TripleStoreSesame(expStoreDir, false, true);
			}
		}
		
		System.out.println("Done!");
		System.out.println("-------------------------------Initialize Update Semantics---------------------------------");
		
		// This block and every later one except SemMat2 call ts directly, so they rely on ts
		// having been built above; outside SemALL that happens only when the store type is "tdb".
		if(updateSemantics.equals("Simple")) {
			System.out.println("Running Simple Entailment (mat + original update)...");
			ts.init(initOntology, initOntologyType);
			// An ontology path that contains "mat", such as "lubm-mat.owl", is taken as already
			// materialized, so materialization is skipped for it.
			if (!initOntology.contains("mat")) {
				ts.materialize();
			}
			
			// A single write transaction is begun before the loop, and each iteration ends in
			// abort, not commit, so the first update's changes are not kept in the store.
			ts.getDataset().begin(ReadWrite.WRITE);
			
			for(UpdateRequest update: benchmarkUpdates) {
				
				System.out.println(update.toString());
				Stopwatch sw = new Stopwatch();
				sw.start();
				ts.runUpdate(update);
				sw.stop();
						
				System.out.println("Update: "+sw.getTime()+"ms needed for update\n");
				System.out.println("----------------------------------------------------------------------------------------");		
					
				ts.getDataset().abort();
			}
		}
		
		// Under SemALL this block and every later one run one after another on the same store,
		// each rebuilding it, so the order of the blocks is the order of the measurements.
		if(updateSemantics.equals("SemMat0") || updateSemantics.equals("SemALL")) {
			System.out.println("Running SemMat0 (original update + re-materialization) ...");
			UpdateSemanticsMat0 inst = new UpdateSemanticsMat0(ts);
			
			for(UpdateRequest update: benchmarkUpdates) {
				
				// The store is reset and materialized before the stopwatch starts, so the timing
				// covers only executeSemanticsMat0 and not the reload.
				ts.clear();
				ts.init(initOntology, initOntologyType);
				ts.materialize();
			
				System.out.println(update.toString());
				Stopwatch sw = new Stopwatch();
				sw.start();
				inst.executeSemanticsMat0(update);
				sw.stop();
				System.out.println("Update: "+sw.getTime()+"ms needed for update and materialization\n");
				System.out.println("----------------------------------------------------------------------------------------");
			}
		}
		
		if(updateSemantics.equals("SemMat0a") || updateSemantics.equals("SemALL")) {
			System.out.println("Running SemMat0a (original delete + rewritten insert) ...");
			UpdateSemanticsMat0a inst = new UpdateSemanticsMat0a(ts);
			
			for(UpdateRequest update: benchmarkUpdates) {
				
				// Same reset as in SemMat0: every update is measured against a freshly loaded and
				// materialized store.
				ts.clear();
				ts.init(initOntology, initOntologyType);
				ts.materialize();
				
				System.out.println(update.toString());
				Stopwatch sw = new Stopwatch();
				sw.start();
				inst.executeSemanticsMat0a(update);
				sw.stop();
				
				System.out.println("Update: "+sw.getTime()+"ms needed for rewritten update\n");
				System.out.println("----------------------------------------------------------------------------------------");
				
			}
		}
		
		if(updateSemantics.equals("SemMat1a") || updateSemantics.equals("SemALL")) {
			System.out.println("Running SemMat1a (mat delete + orig insert + re-materialization) ...");
			UpdateSemanticsMat1a inst = new UpdateSemanticsMat1a(ts);
			
			for(UpdateRequest update: benchmarkUpdates) {
				
				// The reset happens inside the loop, so the cost of the reset grows with the
				// number of updates but stays out of the reported time.
				ts.clear();
				ts.init(initOntology, initOntologyType);
				ts.materialize();
				
				System.out.println(update.toString());
				Stopwatch sw = new Stopwatch();
				sw.start();
				inst.executeSemanticsMat1a(update);
				sw.stop();
				
				System.out.println("Update: "+sw.getTime()+"ms needed for update and materialization\n");
				System.out.println("----------------------------------------------------------------------------------------");
				
			}
		}
		
		if(updateSemantics.equals("SemMat1aR") || updateSemantics.equals("SemALL")) {
			System.out.println("Running SemMat1aR (rew delete + rew insert + re-materialization) ...");
			
			UpdateSemanticsMat1aR inst = new UpdateSemanticsMat1aR(ts);
			
			for(UpdateRequest update: benchmarkUpdates) {
				
				// As in the blocks above, clear comes before init so that data left by the
				// previous update or block does not remain.
				ts.clear();
				ts.init(initOntology, initOntologyType);
				ts.materialize();
			
				System.out.println(update.toString());
				Stopwatch sw = new Stopwatch();
				sw.start();
				inst.executeSemanticsMat1aR(update);
				sw.stop();
				
				System.out.println("Update: "+sw.getTime()+"ms needed for update and materialization\n");
				System.out.println("----------------------------------------------------------------------------------------");
				
			}
		}
		
		if(updateSemantics.equals("SemMat1b") || updateSemantics.equals("SemALL")) {
			System.out.println("Running SemMat1b (orig delete + orig insert + re-materialization) ...");
			
			// Under SemALL, SemMat1b gets the two-directory store it gets when run alone, and ts is
			// given back after the loop.
			TripleStore tsAll = ts;
			if(updateSemantics.equals("SemALL")) ts = new TripleStore(expStoreDir, expStoreDir+"Imp");
			UpdateSemanticsMat1b inst = new UpdateSemanticsMat1b(ts);
			
			for(UpdateRequest update: benchmarkUpdates) {
				
				// Here ts may be the separate two-directory store built just above under SemALL,
				// so the reset acts on that store and not on the shared one.
				ts.clear();
				ts.init(initOntology, initOntologyType);
				ts.materialize();
				
				System.out.println(update.toString());
				Stopwatch sw = new Stopwatch();
				sw.start();
				inst.executeSemanticsMat1b(update);
				sw.stop();
				
				System.out.println("Update: "+sw.getTime()+"ms needed for update and materialization\n");
				System.out.println("----------------------------------------------------------------------------------------");
				System.out.println("Running LUBM select queries after update...");
			}
			ts = tsAll;
		}
		
		if(updateSemantics.equals("SemMat2") || updateSemantics.equals("SemALL")) {
			System.out.println("Running SemMat2a (rew delete + rew insert) ...");
			
			// ts and tss are each non-null only for their own store type, so only one of the two
			// inner branches runs: the TDB branch when the store type is tdb or under SemALL, and
			// the Sesame branch only for SemMat2 with sesame.
			if(ts != null) {
			
				UpdateSemanticsMat2a inst = new UpdateSemanticsMat2a(ts);
				
				for(UpdateRequest update: benchmarkUpdates) {
					
					ts.clear();
					ts.init(initOntology, initOntologyType);
					ts.materialize();
					
					System.out.println(update.toString());
					Stopwatch sw = new Stopwatch();
					sw.start();
					inst.executeSemanticsMat2a(update);
					sw.stop();
					
					System.out.println("Update: "+sw.getTime()+"ms needed for update\n");
					System.out.println("----------------------------------------------------------------------------------------");
					System.out.println("Running LUBM select queries after update...");
				}
			}
			
			if(tss != null) {
				
				// The Sesame store always parses the ontology as RDF/XML; initOntologyType is
				// ignored on this path.
				tss.init(initOntology, RDFFormat.RDFXML);
			
				// This branch iterates the raw update text and does not reset the store between
				// updates, unlike the TDB branch.
				for(String update: sesameUpdates) {
					
					System.out.println(update);
				
					Stopwatch sw = new Stopwatch();
					sw.start();
					tss.runUpdate(update);
					sw.stop();
					
					System.out.println("Update: "+sw.getTime()+"ms needed for update\n");
					System.out.println("----------------------------------------------------------------------------------------");
					
				}
			}
		}
		
		// The apostrophe is part of the semantics name on the command line, "SemMat2'", while the
		// log line calls it SemMat2b.
		if(updateSemantics.equals("SemMat2'") || updateSemantics.equals("SemALL")) {
			System.out.println("Running SemMat2b (rew delete + rew insert) ...");
			
			// Like the other rewritten semantics, this one is given the shared ts and rebuilds the
			// store before each update.
			UpdateSemanticsMat2b inst = new UpdateSemanticsMat2b(ts);
			
			for(UpdateRequest update: benchmarkUpdates) {
				
				ts.clear();
				ts.init(initOntology, initOntologyType);
				ts.materialize();
				
				System.out.println(update.toString());
				Stopwatch sw = new Stopwatch();
				sw.start();
				inst.executeSemanticsMat2b(update);
				sw.stop();
				
				System.out.println("Update: "+sw.getTime()+"ms needed for update\n");
				System.out.println("----------------------------------------------------------------------------------------");
				System.out.println("Running LUBM select queries after update...");
			}
		}
		
		// The SemMat2c block follows the same pattern: one instance over ts, then a reset and one
		// timed call for each update.
		if(updateSemantics.equals("SemMat2c") || updateSemantics.equals("SemALL")) {
			System.out.println("Running SemMat2c (rew delete + materialize ...");
			
			UpdateSemanticsMat2c inst = new UpdateSemanticsMat2c(ts);
			
			for(UpdateRequest update: benchmarkUpdates) {
				
				ts.clear();
				ts.init(initOntology, initOntologyType);
				ts.materialize();
				
				System.out.println(update.toString());
				Stopwatch sw = new Stopwatch();
				sw.start();
				inst.executeSemanticsMat2c(update);
				sw.stop();
				
				System.out.println("Update: "+sw.getTime()+"ms needed for update\n");
				System.out.println("----------------------------------------------------------------------------------------");
				System.out.println("Running LUBM select queries after update...");
			}
		}
		
		if(updateSemantics.equals("SemMat2Brave") || updateSemantics.equals("SemALL")) {
			System.out.println("Running SemMat2Brave...");
			
			// Unlike the per-update blocks, the store is cleared and loaded once, before the loop,
			// and the transaction below is begun only once.
			BraveSemantics inst = new BraveSemantics(ts);
			
			ts.clear();
			ts.init(initOntology, initOntologyType);
			if (!initOntology.contains("mat")) {
				ts.materialize();
			}
			
			ts.getDataset().begin(ReadWrite.WRITE);
			
			for(UpdateRequest update: benchmarkUpdates) {
				
				System.out.println(update.toString());
				Stopwatch sw = new Stopwatch();
				sw.start();

				// The rewriting step runs inside the stopwatch, so the reported time includes both
				// building the rewritten request and running it.
				UpdateRequest rewUpdate = inst.rewriteSemMat2Brave(update);
				System.out.println(rewUpdate.toString());
				
				ts.runUpdate(rewUpdate);
				sw.stop();
						
				System.out.println("Update: "+sw.getTime()+"ms needed for update\n");
				System.out.println("----------------------------------------------------------------------------------------");
					
				ts.getDataset().abort();
			}
		}
		
		if(updateSemantics.equals("SemMat2Cautious") || updateSemantics.equals("SemALL")) {
			System.out.println("Running SemMat2Cautious...");
			
			// There is no clear before init here, so under SemALL the ontology is loaded over
			// whatever data the previous block left.
			ts.init(initOntology, initOntologyType);
			if (!initOntology.contains("mat")) {
				ts.materialize();
			}
			
			CautiousAsk cautiousAsk = new CautiousAsk(ts);
			
			for(UpdateRequest update: benchmarkUpdates) {
				
				System.out.println(update.toString());
				Stopwatch sw = new Stopwatch();
				sw.start();
				
				// The update is turned into an ASK query, which runs in a read transaction; the
				// boolean from execAsk is not used, only the time is reported.
				Query query = cautiousAsk.rewriteCautiousAskQuery(update);
				ts.getDataset().begin(ReadWrite.READ);
				QueryExecution qexec = QueryExecutionFactory.create(query, ts.getDataset());
				qexec.execAsk();
				qexec.close();
				ts.getDataset().end();
				sw.stop();
						
				System.out.println("Ask: "+sw.getTime()+"ms needed for query execution\n");
				System.out.println("----------------------------------------------------------------------------------------");
			}
		}
		
		if(updateSemantics.equals("SemMat2FaintHearted") || updateSemantics.equals("SemALL")) {
			System.out.println("Running SemMat2FaintHearted...");
			
			// The FaintHearted block follows the Brave pattern: a single reset before the loop,
			// rewriting timed together with execution, and abort after each update.
			FaintHeartedSemantics faintHearted = new FaintHeartedSemantics(ts);
			
			ts.clear();
			ts.init(initOntology, initOntologyType);
			if (!initOntology.contains("mat")) {
				ts.materialize();
			}
			
			ts.getDataset().begin(ReadWrite.WRITE);
			
			for(UpdateRequest update: benchmarkUpdates) {
				
				System.out.println(update.toString());
				Stopwatch sw = new Stopwatch();
				sw.start();
				// The rewritten request replaces the original one; the original is only printed
				// above and is never run.
				UpdateRequest rewUpdate = faintHearted.rewriteSemMat2FaintHearted(update);
				
				ts.runUpdate(rewUpdate);
				sw.stop();
						
				System.out.println("Update: "+sw.getTime()+"ms needed for update\n");
				System.out.println("----------------------------------------------------------------------------------------");
					
				ts.getDataset().abort();
			}
		}
		
		// Unlike the other materializing blocks, the setup step here is materializeTBox, so the
		// store starts with only the TBox materialized.
		if(updateSemantics.equals("SemMatInCut") || updateSemantics.equals("SemALL")) {
			System.out.println("Running SemMatInboundCut (rew delete + materialization) ...");
			
			UpdateSemanticsMatInCut inst = new UpdateSemanticsMatInCut(ts);
			
			for(UpdateRequest update: benchmarkUpdates) {
				
				ts.clear();
				ts.init(initOntology, initOntologyType);
				// Only the TBox is materialized before timing; any further materialization the
				// semantics needs is done inside the timed call.
				ts.materializeTBox();

				System.out.println(update.toString());
				Stopwatch sw = new Stopwatch();
				sw.start();
				inst.executeSemanticsMatInCut(update);
				sw.stop();
				
				System.out.println("Update: "+sw.getTime()+"ms needed for update and materialization");
				System.out.println("----------------------------------------------------------------------------------------");
				
			}
		}
		
		if(updateSemantics.equals("SemMatOutCut") || updateSemantics.equals("SemALL")) {
			System.out.println("Running SemMatOutboundCut (rew delete + materialization) ...");
			
			// The setup is the same as for SemMatInCut, so the two cut variants start from
			// identical store states.
			UpdateSemanticsMatOutCut inst = new UpdateSemanticsMatOutCut(ts);
			
			for(UpdateRequest update: benchmarkUpdates) {
				
				ts.clear();
				ts.init(initOntology, initOntologyType);
				ts.materializeTBox();

				System.out.println(update.toString());
				Stopwatch sw = new Stopwatch();
				sw.start();
				inst.executeSemanticsMatOutCut(update);
				sw.stop();
				
				System.out.println("Update: "+sw.getTime()+"ms needed for update and materialization");
				System.out.println("----------------------------------------------------------------------------------------");
				
			}
		}
		
		if(updateSemantics.equals("SemRed0") || updateSemantics.equals("SemALL")) {
			System.out.println("Running SemRed0 (update + reduce) ...");
			
			UpdateSemanticsRed0 inst = new UpdateSemanticsRed0(ts);
			
			for(UpdateRequest update: benchmarkUpdates) {
				
				ts.clear();
				ts.init(initOntology, initOntologyType);
				// The reduce semantics start from a reduced store, not a materialized one, which
				// is why this block calls reduce in place of materialize.
				ts.reduce();

				System.out.println(update.toString());
				
				Stopwatch sw = new Stopwatch();
				sw.start();
				
				inst.executeSemanticsRed0(update);
				
				sw.stop();
								
				System.out.println("Update: "+sw.getTime()+"ms needed for update and reduce");
				System.out.println("----------------------------------------------------------------------------------------");
				
			}
		}
		
		if(updateSemantics.equals("SemRed1") || updateSemantics.equals("SemALL")) {
			System.out.println("Running SemRed1 (rew del + ins + reduce) ...");
			
			UpdateSemanticsRed1 inst = new UpdateSemanticsRed1(ts);
			
			for(UpdateRequest update: benchmarkUpdates) {
				
				ts.clear();
				ts.init(initOntology, initOntologyType);
				// As in SemRed0, the timed call includes the final reduce step that the semantics
				// performs after the update.
				ts.reduce();

				System.out.println(update.toString());
				Stopwatch sw = new Stopwatch();
				sw.start();
				inst.executeSemanticsRed1(update);
				sw.stop();
				
				System.out.println("Update: "+sw.getTime()+"ms needed for rewritten update and reduce");
				System.out.println("----------------------------------------------------------------------------------------");
				
			}
		}
		
		if(updateSemantics.equals("SemRed1'") || updateSemantics.equals("SemALL")) {
			System.out.println("Running SemRed1b (rew del + ins + reduce) ...");
			
			// The command-line name "SemRed1'" selects this class, which the log line reports as
			// SemRed1b.
			UpdateSemanticsRed1b inst = new UpdateSemanticsRed1b(ts);
			
			for(UpdateRequest update: benchmarkUpdates) {
				
				ts.clear();
				ts.init(initOntology, initOntologyType);
				ts.reduce();
	
				System.out.println(update.toString());
				Stopwatch sw = new Stopwatch();
				sw.start();
				inst.executeSemanticsRed1b(update);
				sw.stop();
				
				System.out.println("Update: "+sw.getTime()+"ms needed for rewritten update and reduce");
				System.out.println("----------------------------------------------------------------------------------------");
				
			}
		}
	}
}
