package at.tuwien.dbai.rewriter;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Node_URI;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.sparql.algebra.Op;
import com.hp.hpl.jena.sparql.algebra.TransformCopy;
import com.hp.hpl.jena.sparql.algebra.op.OpBGP;
import com.hp.hpl.jena.sparql.algebra.op.OpUnion;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.Var;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * This class is the "vanilla" rewriter based on the PerfectRef algorithm.
 */
class PerfectRefRewriter extends TransformCopy {

	/**
	 * This class encapsulates a URI-Node with a set of variable adornments.
	 */
	class AdornedNode extends Node_URI {
		private Node_URI uri;
		private Set<Var> adornments;

		AdornedNode(Object label) {
			super(label);
		}

		AdornedNode(Node_URI uri, Set<Var> adornments) {
			super(uri);
			this.uri = uri;
			this.adornments = adornments;
		}
	}

	/**
	 * a reference to the working ontology
	 */
	protected final Ontology ontology;

	PerfectRefRewriter(Ontology ontology) {
		this.ontology = ontology;
	}

	/**
	 * Replaces each basic graph pattern with the union of its rewritings. rewrite always keeps the
	 * input pattern, so the set is never empty and the result is never null here.
	 */
	@Override
	public Op transform(OpBGP opBGP) {
		return triplelistToOptree(rewrite(opBGP));
	}

	protected Set<List<Triple>> rewrite(OpBGP opBGP) {

		// One fixed placeholder stands for every existential introduced during the search. With a
		// fresh node per rewriting, repeated rewritings would never compare equal and the ucq
		// check could not stop cycles. Fresh nodes are substituted only at the end.
		Node masterBnode = Node.createAnon();

		// create a list for all rewritings
		Set<List<Triple>> ucq = new HashSet<List<Triple>>();
		ucq.add(opBGP.getPattern().getList());

		// this is used as the queue for axiom application and used to
		// generate the contents of rewritings
		Queue<List<Triple>> tempCq = new LinkedList<List<Triple>>();
		tempCq.add(opBGP.getPattern().getList());

		// Each step replaces one triple using one axiom. Combined changes arise when a new list is
		// dequeued and rewritten again. Lists compare element by element, so the same triples in
		// another order count as a separate rewriting.
		while (tempCq.peek() != null) {
			// get the current rewriting from tempCq
			List<Triple> list = tempCq.poll();
			for (Triple triple : list) {
				// A variable predicate, or a variable class in an rdf:type triple, matches no axiom.
				if (!triple.getPredicate().isURI())
					continue;
				String predicate = triple.getPredicate().getURI();
				if (predicate
						.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#type")) {
					Node instance = triple.getSubject();
					Node clazz = triple.getObject();
					if (!clazz.isURI())
						continue;

					// apply all concept inclusion axioms replacing concept
					// names with URIs
					Set<String> thissubclasses = ontology.getSubclassaxioms()
							.get(clazz.getURI());
					if (thissubclasses != null) {
						for (String subclass : thissubclasses) {
							Triple newtriple = Triple.create(instance, triple
									.getPredicate(), Node.createURI(subclass));
							List<Triple> newlist = replaceTriple(list, triple,
									newtriple);
							if (!ucq.contains(newlist)) {
								tempCq.offer(newlist);
								ucq.add(newlist);
							}
						}
					}
					// apply all role domain inclusion axioms replacing
					// predicate names with URIs
					Set<String> thisdomains = ontology.getDomainaxioms().get(
							clazz.getURI());
					if (thisdomains != null) {
						for (String property : thisdomains) {
							Triple newtriple = Triple
									.create(instance, Node.createURI(property),
											masterBnode);

							List<Triple> newlist = replaceTriple(list, triple,
									newtriple);
							if (!ucq.contains(newlist)) {
								tempCq.offer(newlist);
								ucq.add(newlist);
							}
						}
					}

					// "x rdf:type C" becomes "_:b P x" for each P whose range is C.
					Set<String> thisranges = ontology.getRangeaxioms().get(
							clazz.getURI());
					if (thisranges != null) {
						for (String property : thisranges) {
							Triple newtriple = Triple
									.create(masterBnode, Node
											.createURI(property), instance);

							List<Triple> newlist = replaceTriple(list, triple,
									newtriple);
							if (!ucq.contains(newlist)) {
								tempCq.offer(newlist);
								ucq.add(newlist);
							}
						}
					}
				} else {
					// apply all role inclusion axioms

					Node subject = triple.getSubject(); // subj1
					Node object = triple.getObject(); // subj2
					Node role = triple.getPredicate();
					Set<String> thissubproperties = ontology
							.getSubpropertyaxioms().get(role.getURI());
					if (thissubproperties != null) {
						for (String subproperty : thissubproperties) {
							Triple newtriple = Triple.create(subject, Node
									.createURI(subproperty), object);
							List<Triple> newlist = replaceTriple(list, triple,
									newtriple);
							if (!ucq.contains(newlist)) {
								tempCq.offer(newlist);
								ucq.add(newlist);
							}
						}
					}

				}
			}

		}

		// The placeholder blank node used for the domain and range rewritings
		// is replaced with a fresh blank node in each triple. Blank nodes in a
		// query always act as existential variables.
		Set<List<Triple>> ret = new HashSet<List<Triple>>();
		// Each placeholder becomes its own fresh node, so two placeholder triples in one rewriting
		// are not joined.
		for (List<Triple> bgp : ucq) {
			List<Triple> newbgp = new LinkedList<Triple>(bgp);
			for (Triple triple : bgp) {
				Node subject = triple.getSubject();
				Node predicate = triple.getPredicate();
				Node object = triple.getObject();

				if (triple.getSubject().equals(masterBnode)) {
					Triple newtriple = Triple.create(Node.createAnon(),
							predicate, object);
					newbgp = replaceTriple(newbgp, triple, newtriple);
				}
				if (triple.getObject().equals(masterBnode)) {
					Triple newtriple = Triple.create(subject, predicate, Node
							.createAnon());
					newbgp = replaceTriple(newbgp, triple, newtriple);
				}
			}
			ret.add(newbgp);
		}

		return ret;
	}

	/**
	 * Works on a copy, so lists already in ucq or the queue never change and their hashes stay
	 * fixed inside the HashSet. Every element equal to triple is replaced, not only the first.
	 */
	protected List<Triple> replaceTriple(List<Triple> list, Triple triple,
			Triple newtriple) {
		List<Triple> newlist = new LinkedList<Triple>(list);
		Collections.replaceAll(newlist, triple, newtriple);
		return newlist;
	}

	/**
	 * Transforms a set of rewritings into an operator tree consisting of OpBGP
	 * and OpUnion representing the entirety of the rewriting.
	 * 
	 * Example: Queries 1,2,3,4 in iteration order would result in the
	 * translation (((2,1),3),4).
	 * 
	 * @param rewrite
	 *            the rewritings
	 * @return the serialized query representation, or null if there are no
	 *         rewritings
	 */
	static Op triplelistToOptree(Set<List<Triple>> rewrite) {
		if (rewrite.size() == 0) {
			return null;
		}
		// A single rewriting becomes a bare OpBGP with no union.
		if (rewrite.size() == 1) {
			BasicPattern pat = new BasicPattern();
			for (Triple triple : rewrite.iterator().next()) {
				pat.add(triple);
			}
			return new OpBGP(pat);
		}

		OpUnion ret = null;
		Op left = null;
		for (List<Triple> triples : rewrite) {
			BasicPattern pat = new BasicPattern();
			for (Triple triple : triples) {
				pat.add(triple);
			}
			OpBGP op = new OpBGP(pat);
			if (left == null) {
				left = op;
			} else {
				if (ret == null) {
					// The second pattern goes on the left and later ones are added on the right,
					// giving a left-deep tree.
					ret = new OpUnion(op, left);
				} else {
					ret = new OpUnion(ret, op);
				}
			}
		}
		return ret;
	}
}
