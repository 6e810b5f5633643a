package at.tuwien.dbai.rewriter;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.sparql.algebra.op.OpBGP;
import com.hp.hpl.jena.sparql.core.Var;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Two directions of rewriting: rewrite_caus turns a pattern into more specific ones via
 * subclasses, subproperties, domains and ranges, while rewrite_eff turns it into the more general
 * facts it entails.
 */
public class CauseEffectRewriter extends PerfectRefRewriter {

	public CauseEffectRewriter(Ontology ontology) {
		super(ontology);
	}

	/**
	 * Shared by all instances and never reset, so fresh variable names keep counting across calls
	 * and instances: X_fr1, X_fr2, and so on.
	 */
	static int num = 0;

	/**
	 * Rewrites the query for effect inference by applying superclass,
	 * superproperty, domain and range axioms.
	 * 
	 * @param opBGP
	 * @return all rewritings of the basic graph pattern
	 */
	public Set<List<Triple>> rewrite_eff(OpBGP opBGP) {

		Node masterBnode = Node.createAnon();

		// create a list for all rewritings
		Set<List<Triple>> ucq = new HashSet<List<Triple>>();
		ucq.add(opBGP.getPattern().getList());

		// this is used as the queue for axiom application and used to
		// generate the contents of rewritings
		Queue<List<Triple>> tempCq = new LinkedList<List<Triple>>();
		tempCq.add(opBGP.getPattern().getList());

		// Same breadth-first closure as PerfectRefRewriter.rewrite, only moving upwards. The ucq
		// check lets each distinct list into the queue once, which ends the search even for cyclic
		// axioms.
		while (tempCq.peek() != null) {
			// get the current rewriting from tempCq
			List<Triple> list = tempCq.poll();
			for (Triple triple : list) {
				// A variable predicate, or a variable class in an rdf:type triple, matches no axiom.
				if (!triple.getPredicate().isURI())
					continue;
				String predicate = triple.getPredicate().getURI();
				if (predicate.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#type")) {
					Node instance = triple.getSubject();
					Node clazz = triple.getObject();
					if (!clazz.isURI())
						continue;

					// apply all concept inclusion axioms replacing the class
					// with its superclasses
					Set<String> thissuperclasses = ontology
							.getSuperclassAxioms(clazz.getURI());
					if (thissuperclasses != null) {
						// Only direct superclasses come back. Farther ancestors are reached when
						// the new list is dequeued and rewritten again.
						for (String superclass : thissuperclasses) {
							Triple newtriple = Triple.create(instance, triple
									.getPredicate(), Node.createURI(superclass));
							List<Triple> newlist = replaceTriple(list, triple,
									newtriple);
							if (!ucq.contains(newlist)) {
								tempCq.offer(newlist);
								ucq.add(newlist);
							}
						}
					}
				} else {

					Node subject = triple.getSubject(); // subj1
					Node object = triple.getObject(); // subj2
					Node role = triple.getPredicate();

					// role inclusion axioms
					Set<String> thissuperproperties = ontology
							.getSuperPropertiesAxioms(role.getURI());

					// Domain of properties
					Set<String> thisdomain = ontology
							.getPropertyDomainAxioms(role.getURI());

					// Range of properties
					Set<String> thisrange = ontology
							.getPropertyRangeAxioms(role.getURI());

					if (thissuperproperties != null) {
						for (String superproperty : thissuperproperties) {
							Triple newtriple = Triple.create(subject, Node
									.createURI(superproperty), object);
							List<Triple> newlist = replaceTriple(list, triple,
									newtriple);
							if (!ucq.contains(newlist)) {
								tempCq.offer(newlist);
								ucq.add(newlist);
							}
						}
					}

					// Domain of properties
					if (thisdomain != null) {
						// A domain D of P turns "x P y" into "x rdf:type D". The object y drops
						// out of that triple.
						for (String domain : thisdomain) {
							Triple newtriple = Triple
									.create(
											subject,
											Node
													.createURI("http://www.w3.org/1999/02/22-rdf-syntax-ns#type"),
											Node.createURI(domain));

							List<Triple> newlist = replaceTriple(list, triple,
									newtriple);
							if (!ucq.contains(newlist)) {
								tempCq.offer(newlist);
								ucq.add(newlist);
							}
						}
					}

					// Range of properties
					if (thisrange != null) {
						// A range R of P turns "x P y" into "y rdf:type R".
						for (String range : thisrange) {
							Triple newtriple = Triple
									.create(
											object,
											Node
													.createURI("http://www.w3.org/1999/02/22-rdf-syntax-ns#type"),
											Node.createURI(range));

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

		// replace the placeholder blank node with fresh blank nodes
		Set<List<Triple>> ret = new HashSet<List<Triple>>();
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
	 * Rewrites the query for cause inference using
	 * {@link PerfectRefRewriter#rewrite(OpBGP)}.
	 * 
	 * @param opBGP
	 * @return all rewritings of the basic graph pattern
	 */
	public Set<List<Triple>> rewrite_caus(OpBGP opBGP) {
		return super.rewrite(opBGP);
	}

	/**
	 * Replaces the blank nodes in the triples with fresh variables.
	 * 
	 * @param triples
	 * @return the triples with variables in place of blank nodes
	 */
	public List<Triple> blankNodesToVars(List<Triple> triples) {
		// A blank node used twice gets the same variable, so it still joins.
		// Example with num at 0: [_:a p _:b, _:a q c] becomes [?X_fr1 p ?X_fr2, ?X_fr1 q c].
		Map<Node, Node> vars = new HashMap<Node, Node>();
		for (Triple triple : triples) {
			Triple current = triple;
			if (current.getSubject().isBlank()) {
				Triple newTriple = Triple.create(vars.computeIfAbsent(current.getSubject(),
						b -> Var.createVariable("X_fr" + ++num)), current.getPredicate(), current.getObject());
				triples = replaceTriple(triples, current, newTriple);
				// The list now holds newTriple rather than triple. replaceTriple matches by
				// equality, so the object step must target newTriple.
				current = newTriple;
			}

			if (current.getObject().isBlank()) {
				Triple newTriple = Triple.create(current.getSubject(), current
						.getPredicate(), vars.computeIfAbsent(current.getObject(), b -> Var.createVariable("X_fr" + ++num)));
				triples = replaceTriple(triples, current, newTriple);
			}
		}
		return triples;
	}

}
