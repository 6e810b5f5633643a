/*
 * Keeps triples in a Sesame repository over an in-memory or native store in the given directory.
 * If RDFS inference is on, a forward-chaining inferencer is stacked on the store. The constructor
 * builds and initializes the repository. init and runUpdate each open their own connection and
 * close it in a finally block, and both turn any checked Sesame exception into a RuntimeException.
 */
package at.tuwien.dbai.rewriter;

import java.io.File;

import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.rio.RDFFormat;
import org.openrdf.query.QueryLanguage;
import org.openrdf.sail.NotifyingSail;
import org.openrdf.sail.inferencer.fc.ForwardChainingRDFSInferencer;
import org.openrdf.sail.memory.MemoryStore;
import org.openrdf.sail.nativerdf.NativeStore;

/**
 * A Sesame store in a directory; with inference on, RDFS entailments are kept by the store itself.
 */
public class TripleStoreSesame {

	private SailRepository repository = null;

	public TripleStoreSesame(String dir, boolean inMemory, boolean rdfsInference) {
		try {
			NotifyingSail store = inMemory ? new MemoryStore(new File(dir)) : new NativeStore(new File(dir));
			// Both store kinds are NotifyingSail, which the inferencer needs to wrap, so either
			// can take it.
			this.repository = new SailRepository(rdfsInference ? new ForwardChainingRDFSInferencer(store) : store);
			this.repository.initialize();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/** Empties the store and loads the ontology file into it. */
	public void init(String filename, RDFFormat format) {
		try {
			RepositoryConnection con = repository.getConnection();
			try {
				// Clearing first means a second init replaces the data instead of adding to it.
				con.clear();
				con.add(new File(filename), "", format);
			} finally {
				con.close();
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public void runUpdate(String update) {
		try {
			RepositoryConnection con = repository.getConnection();
			try {
				con.prepareUpdate(QueryLanguage.SPARQL, update).execute();
			} finally {
				con.close();
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
