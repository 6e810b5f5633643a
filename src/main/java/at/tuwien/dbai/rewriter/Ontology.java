/*
 * Reads every statement of an RDF model once and sorts the schema statements into maps keyed by
 * the object URI, each holding the set of subject URIs that point to it: superclass to subclasses,
 * domain or range class to properties, superproperty to subproperties, and class to the classes
 * declared disjoint with it. Equivalences are split into two inclusions in opposite directions.
 * The rewriters either read a map directly by key, to walk down to subclasses and subproperties,
 * or call the lookup methods, which scan every entry to walk up. symClosure and niClosure add
 * derived disjointness entries and must be called after construction, since init does not run
 * them.
 */
package at.tuwien.dbai.rewriter;

import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.util.FileManager;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class collects the TBox axioms of an ontology model into lookup maps.
 */
public class Ontology {

	static final String RDFS = "http://www.w3.org/2000/01/rdf-schema#";
	static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	static final String OWL = "http://www.w3.org/2002/07/owl#";

	/**
	 * Each map goes from an object URI to the subject URIs of the matching statements, as filled
	 * by addAxiom; for example A rdfs:subClassOf B gives B -> {A}.
	 */
	private final Map<String, Set<String>> subclassaxioms = new HashMap<String, Set<String>>();
	private final Map<String, Set<String>> domainaxioms = new HashMap<String, Set<String>>();
	private final Map<String, Set<String>> rangeaxioms = new HashMap<String, Set<String>>();
	private final Map<String, Set<String>> subpropertyaxioms = new HashMap<String, Set<String>>();
	/**
	 * Holds owl:disjointWith only in the stated direction until symClosure adds the reverse
	 * entries.
	 */
	private final Map<String, Set<String>> differentfromaxioms = new HashMap<String, Set<String>>();
	private final Map<String, Set<String>> inverseaxioms = new HashMap<String, Set<String>>();

	// functional property
	private final ArrayList<String> functionalproperties = new ArrayList<String>();

	private List<Triple> aboxAxioms = new ArrayList<Triple>();

	private final Model data;

	public Model getModel() {
		return data;
	}

	public Ontology(Model data) {
		this.data = data;
		init();
	}

	public Ontology(String filename) {
		data = FileManager.get().loadModel(filename);
		init();
	}

	/**
	 * A null lang falls back to RDF/XML; the string is read as UTF-8 bytes with no base URI.
	 */
	public Ontology(String ontologyString, String lang)
			throws UnsupportedEncodingException {
		if (lang == null) {
			lang = "RDF/XML";
		}
		data = ModelFactory.createDefaultModel();
		data.read(new ByteArrayInputStream(ontologyString.getBytes("UTF-8")),
				null, lang);
		init();
	}

	/**
	 * The predicate tests run in a fixed order and the first match wins, so the functional
	 * property test and the equivalence and inverse splits are reached only for predicates other
	 * than the five checked first. Calling init again adds the same model again: the sets absorb
	 * repeats, but functionalproperties is a list and gets duplicates.
	 */
	public void init() {
		Stopwatch sw = new Stopwatch();
		sw.start();

		int numStatements = 0;
		StmtIterator si = data.listStatements(null, null, (RDFNode) null);
		while (si.hasNext()) {
			numStatements++;
			Statement s = si.next();
			Property predicate = s.getPredicate();
			RDFNode object = s.getObject();

			if (predicate.hasURI(RDFS + "subClassOf")) {
				addAxiom(s, subclassaxioms);
			} else if (predicate.hasURI(RDFS + "range")) {
				addAxiom(s, rangeaxioms);
			} else if (predicate.hasURI(RDFS + "domain")) {
				addAxiom(s, domainaxioms);
			} else if (predicate.hasURI(RDFS + "subPropertyOf")) {
				addAxiom(s, subpropertyaxioms);
			} else if (predicate.hasURI(OWL + "disjointWith")) {
				addAxiom(s, differentfromaxioms);
			} else {

				// Any remaining predicate with object owl:FunctionalProperty counts here,
				// typically rdf:type; the subject is stored in its toString form.
				if (object.asNode().hasURI(OWL + "FunctionalProperty")) {
					functionalproperties.add(s.getSubject().toString());
				} else if (predicate.hasURI(OWL + "equivalentClass")) {
					Resource subject = s.getSubject();
					Property rdfsPredicate = ResourceFactory
							.createProperty(RDFS, "subClassOf");
					Statement part1 = ResourceFactory.createStatement(subject,
							rdfsPredicate, object);
					Statement part2 = ResourceFactory.createStatement(object
							.asResource(), rdfsPredicate, subject);
					addAxiom(part1, subclassaxioms);
					addAxiom(part2, subclassaxioms);
				} else if (predicate.hasURI(OWL + "inverseOf")
						|| predicate.hasURI(OWL + "inversePropertyOf")) {
					addAxiom(s, inverseaxioms);
				} else if (predicate.hasURI(OWL + "equivalentProperty")) {
					Resource subject = s.getSubject();
					Property rdfsPredicate = ResourceFactory.createProperty(
							RDFS, "subPropertyOf");
					Statement part1 = ResourceFactory.createStatement(subject,
							rdfsPredicate, object);
					Statement part2 = ResourceFactory.createStatement(object
							.asResource(), rdfsPredicate, subject);
					addAxiom(part1, subpropertyaxioms);
					addAxiom(part2, subpropertyaxioms);
				}
			}
			// TODO: add support for other OWL features
		}

		sw.stop();
		System.out.println(sw.getTime() + "ms for parsing " + numStatements
				+ " lubmontology statements");
	}

	public List<Triple> getAboxAxioms() {
		return aboxAxioms;
	}

	/**
	 * These getters return the live maps themselves, so callers see later closure results and any
	 * change a caller makes reaches every other user.
	 */
	public Map<String, Set<String>> getSubclassaxioms() {
		return subclassaxioms;
	}

	public Map<String, Set<String>> getDomainaxioms() {
		return domainaxioms;
	}

	public Map<String, Set<String>> getRangeaxioms() {
		return rangeaxioms;
	}

	public Map<String, Set<String>> getSubpropertyaxioms() {
		return subpropertyaxioms;
	}

	public Map<String, Set<String>> getDifferentFromAxioms() {
		return differentfromaxioms;
	}

	/**
	 * Example: B -> {A}, stored from A disjointWith B, yields the statement B disjointWith A,
	 * which addAxiom stores as A -> {B}. New statements are gathered first because addAxiom may
	 * put new keys into the map while its entries are being iterated.
	 */
	public void symClosure() {
		List<Statement> newAxioms = new ArrayList<Statement>();
		for (Map.Entry<String, Set<String>> entry : differentfromaxioms.entrySet()) {
			String key = entry.getKey();
			Set<String> values = entry.getValue();
			for (String value : values) {
				Statement contraPositive = ResourceFactory.createStatement(
						ResourceFactory.createResource(key), ResourceFactory
								.createProperty(OWL, "disjointWith"),
						ResourceFactory.createResource(value));
				newAxioms.add(contraPositive);
			}
		}

		for (Statement contrapositive : newAxioms) {
			addAxiom(contrapositive, differentfromaxioms);
		}
	}

	/**
	 * Propagates disjointness one level down the subclass map: if C is disjoint with D and S is a
	 * direct subclass of C, S and D become disjoint in both directions. Example: C -> {S} in
	 * subclassaxioms and C -> {D} after symClosure add D -> {S} and S -> {D}. Deeper subclasses
	 * need further calls, because entries added in this pass are not read again in it.
	 */
	public void niClosure() {
		List<Statement> newAxioms = new ArrayList<Statement>();
		// compute the symetric closure of the different-from axioms
		symClosure();
		for (Map.Entry<String, Set<String>> entry : subclassaxioms.entrySet()) {
			String sClass = entry.getKey();
			Set<String> subclasses = entry.getValue();

			if (differentfromaxioms.containsKey(sClass)) {
				Set<String> values = differentfromaxioms.get(sClass);
				for (String subclass : subclasses) {
					for (String value : values) {
						Statement stmt = ResourceFactory.createStatement(
								ResourceFactory.createResource(subclass),
								ResourceFactory.createProperty(OWL,
										"disjointWith"), ResourceFactory
										.createResource(value));
						newAxioms.add(stmt);

						Statement contraStmt = ResourceFactory
								.createStatement(ResourceFactory
										.createResource(value),
										ResourceFactory.createProperty(OWL,
												"disjointWith"),
										ResourceFactory.createResource(subclass));
						newAxioms.add(contraStmt);
					}
				}
			}
		}

		for (Statement contrapositive : newAxioms) {
			addAxiom(contrapositive, differentfromaxioms);
		}
		// clear the newaxioms to save memory
		newAxioms.clear();
	}

	public ArrayList<String> getFunctionalproperties() {
		return functionalproperties;
	}

	/**
	 * Scans every entry and returns the keys whose set contains sClass, empty rather than null
	 * when none match; A disjointWith B stored as B -> {A} gives {B} for A.
	 */
	public Set<String> getDifferentFromAxioms(String sClass) {
		Set<String> differentFromClasses = new HashSet<String>();
		for (Map.Entry<String, Set<String>> entry : differentfromaxioms.entrySet()) {
			String key = entry.getKey();
			Set<String> diffFromClasses = entry.getValue();
			for (String diffFrom : diffFromClasses) {
				if (diffFrom.equals(sClass)) {
					differentFromClasses.add(key);
				}
			}
		}
		return differentFromClasses;
	}

	/**
	 * Returns only the direct superclasses, by the same reverse scan: A subClassOf B stored as B
	 * -> {A} gives {B} for A. rewrite_eff reaches superclasses further up by requeuing each new
	 * rewriting and calling this again.
	 */
	public Set<String> getSuperclassAxioms(String sClass) {
		Set<String> superClasses = new HashSet<String>();
		for (Map.Entry<String, Set<String>> entry : subclassaxioms.entrySet()) {
			String key = entry.getKey();
			Set<String> subclasses = entry.getValue();
			for (String subC : subclasses) {
				if (subC.equals(sClass)) {
					superClasses.add(key);
				}
			}
		}
		return superClasses;
	}

	/**
	 * Same reverse scan over the subproperty map, giving only the direct superproperties.
	 */
	public Set<String> getSuperPropertiesAxioms(String property) {
		Set<String> superProperties = new HashSet<String>();
		for (Map.Entry<String, Set<String>> entry : subpropertyaxioms.entrySet()) {
			String key = entry.getKey();
			Set<String> subProperties = entry.getValue();

			for (String subP : subProperties) {
				if (subP.equals(property)) {
					superProperties.add(key);
				}
			}
		}

		return superProperties;
	}

	/**
	 * p rdfs:domain C is stored as C -> {p}, so a call with p returns {C}; rewrite_eff turns each
	 * such class into an rdf:type triple on the subject.
	 */
	public Set<String> getPropertyDomainAxioms(String property) {
		Set<String> propDomainAxioms = new HashSet<String>();
		for (Map.Entry<String, Set<String>> entry : domainaxioms.entrySet()) {
			String key = entry.getKey();
			Set<String> properties = entry.getValue();

			for (String prop : properties) {
				if (prop.equals(property)) {
					propDomainAxioms.add(key);
				}
			}
		}
		return propDomainAxioms;
	}

	/**
	 * Works as the domain lookup does; rewrite_eff types the object of the triple with each class
	 * returned.
	 */
	public Set<String> getPropertyRangeAxioms(String property) {
		Set<String> propRangeAxioms = new HashSet<String>();
		for (Map.Entry<String, Set<String>> entry : rangeaxioms.entrySet()) {
			String key = entry.getKey();
			Set<String> properties = entry.getValue();

			for (String prop : properties) {
				if (prop.equals(property)) {
					propRangeAxioms.add(key);
				}
			}
		}

		return propRangeAxioms;
	}

	private void addABoxAxiom(Statement s) {
		aboxAxioms.add(s.asTriple());
	}

	private static void addDiffFromAxiom(Statement s,
			Map<String, Set<String>> axioms) {
		// X disjointWith Y => Y disjointWith X
		Set<String> objectSet = axioms.get(s.getObject().asResource().getURI());
		Set<String> subjectSet = axioms.get(s.getSubject().asResource().getURI());
		if (objectSet == null) {
			objectSet = new HashSet<String>();
			axioms.put(s.getObject().asResource().getURI(), objectSet);
		}
		if (subjectSet == null) {
			subjectSet = new HashSet<String>();
			axioms.put(s.getSubject().asResource().getURI(), subjectSet);
		}
		objectSet.add(s.getSubject().getURI());
		subjectSet.add(s.getObject().asResource().getURI());
	}

	/**
	 * Keys by the object URI and adds the subject URI, creating the set on first use, so a
	 * repeated statement leaves the map unchanged.
	 */
	private static void addAxiom(Statement s, Map<String, Set<String>> axioms) {
		Set<String> subjects = axioms.get(s.getObject().asResource().getURI());
		if (subjects == null) {
			subjects = new HashSet<String>();
			axioms.put(s.getObject().asResource().getURI(), subjects);
		}
		subjects.add(s.getSubject().getURI());
	}
}
