/*
 * Rewrites a single DELETE/INSERT update against a TBox, runs it, and then rematerializes the
 * store. executeSemanticsMat2c expands the DELETE template with CauseEffectRewriter and keeps the
 * INSERT template as given. It then walks the original WHERE pattern with this class as an
 * ElementVisitor, and the group visit adds an existence constraint for every variable the
 * expansion introduced. The parts are joined into one update string, parsed back, and run together
 * with materialize() inside one write transaction. freeVars is the state shared between the delete
 * rewriting and the visitor, so the DELETE step has to run before the walk.
 */
package at.tuwien.dbai.rewriter;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.sparql.algebra.op.OpBGP;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.Quad;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.modify.request.UpdateModify;
import com.hp.hpl.jena.sparql.syntax.ElementAssign;
import com.hp.hpl.jena.sparql.syntax.ElementBind;
import com.hp.hpl.jena.sparql.syntax.ElementData;
import com.hp.hpl.jena.sparql.syntax.ElementDataset;
import com.hp.hpl.jena.sparql.syntax.ElementExists;
import com.hp.hpl.jena.sparql.syntax.ElementFilter;
import com.hp.hpl.jena.sparql.syntax.ElementGroup;
import com.hp.hpl.jena.sparql.syntax.ElementMinus;
import com.hp.hpl.jena.sparql.syntax.ElementNamedGraph;
import com.hp.hpl.jena.sparql.syntax.ElementNotExists;
import com.hp.hpl.jena.sparql.syntax.ElementOptional;
import com.hp.hpl.jena.sparql.syntax.ElementPathBlock;
import com.hp.hpl.jena.sparql.syntax.ElementService;
import com.hp.hpl.jena.sparql.syntax.ElementSubQuery;
import com.hp.hpl.jena.sparql.syntax.ElementTriplesBlock;
import com.hp.hpl.jena.sparql.syntax.ElementUnion;
import com.hp.hpl.jena.sparql.syntax.ElementVisitor;
import com.hp.hpl.jena.sparql.syntax.ElementWalker;
import com.hp.hpl.jena.update.Update;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class UpdateSemanticsMat2c implements ElementVisitor {
    private TripleStore tripleStore;

    public UpdateSemanticsMat2c(TripleStore tripleStore) {
        this.tripleStore = tripleStore;
    }

    public void executeSemanticsMat2c(UpdateRequest update) {

        Stopwatch sw = new Stopwatch();
        sw.start();

        // Rewrite purely in string
        String strUpdate = "";
        // Resets the state read by visit(ElementGroup) before anything else uses it; otherwise a
        // second call on the same object would reuse the previous update's variables.
        setVarsInWhere(new ArrayList<Node>());

        List<Update> updates = update.getOperations();
        // Only the first operation is used, and it must be a DELETE/INSERT … WHERE modify; further
        // operations in the request are ignored, and any other kind of operation fails the cast
        // with ClassCastException.
        UpdateModify updateMod = (UpdateModify) updates.get(0);

        List<Quad> deleteQuads = updateMod.getDeleteQuads();
        List<Quad> insertQuads = updateMod.getInsertQuads();

        CauseEffectRewriter rewriter = new CauseEffectRewriter(tripleStore.getOntTBox());

        if (deleteQuads != null && deleteQuads.size() != 0) {

            List<Triple> deleteTriples = UtilFunctions.convertQuadToTriples(deleteQuads);
            BasicPattern bgpDelete = BasicPattern.wrap(deleteTriples);

            // Rewriting deleteBGPs
            Set<List<Triple>> rewDelete = rewriter.rewrite_caus(new OpBGP(bgpDelete));
            // rewrite_caus yields a set of triple lists, which is flattened into one template;
            // blank nodes are turned into variables because SPARQL 1.1 does not allow blank nodes
            // in a DELETE template.
            List<Triple> rewDeletef = rewriter.blankNodesToVars(UtilFunctions.flatten(rewDelete));

            // Free variables come only from a DELETE part. Otherwise the list emptied above stays
            // empty.
            strUpdate += "DELETE { " + UtilFunctions.createUpdate(rewDeletef);
            // Compute free variable in rewDelete but not in deleteBGPs
            setVarsInWhere(getFreeVariables(bgpDelete.getList(), rewDeletef));
        }

        if (insertQuads != null && insertQuads.size() != 0) {

            List<Triple> insertTriples = UtilFunctions.convertQuadToTriples(insertQuads);
            strUpdate += "INSERT { " + UtilFunctions.createUpdate(insertTriples);
        }

        // The walker calls back into visit(ElementGroup), which fills whereClause from the
        // original pattern and freeVars, so this must come after setVarsInWhere above.
        ElementWalker.walk(updateMod.getWherePattern(), this);

        // Write the new update at the end
        strUpdate += "WHERE " + whereClause.toString();

        sw.stop();
        System.out.println(sw.getTime() + "ms needed for rewriting update.");
        System.out.println("Rewritten update:\n " + strUpdate);

        // Create the rewritten update
        UpdateRequest updateReq = UtilFunctions.createUpdate(strUpdate);

        Dataset ds = tripleStore.getDataset();

        // The rewritten update and the materialization run in one write transaction and are
        // committed together.
        ds.begin(ReadWrite.WRITE);

        tripleStore.runUpdate(updateReq);

        tripleStore.materialize();

        ds.commit();
        ds.end();
    }

    private List<Triple> newDelRewTriples = null;

    public List<Triple> getNewDelRewTriples() {
        return newDelRewTriples;
    }

    // Compute free variable existing in rewDeleteBGPs but not in deleteBGPs
    private List<Node> getFreeVariables(List<Triple> deleteBGPs,
                                        List<Triple> rewDeleteBGPs) {
        // A variable is free when it is missing from the original delete triples; duplicates are
        // kept, e.g. delete {?x a :A} rewritten to {?x a :A . ?x :p ?y . ?y a :B} gives [?y, ?y].
        List<Node> freeVars = new ArrayList<Node>();
        List<Node> delVars = getVariables(deleteBGPs);
        List<Node> rewDelVars = getVariables(rewDeleteBGPs);

        for (Node var : rewDelVars) {
            if (!delVars.contains(var))
                freeVars.add(var);
        }

        return freeVars;
    }

    // Get variables in subject and object positions of a list of triples
    private List<Node> getVariables(List<Triple> triples) {
        List<Node> vars = new ArrayList<Node>();

        for (Triple triple : triples) {
            // Predicate positions are not scanned, so a variable that the rewriting adds only as a
            // predicate never becomes a free variable.
            if (triple.getSubject().isVariable())
                vars.add(triple.getSubject());
            if (triple.getObject().isVariable())
                vars.add(triple.getObject());
        }
        return vars;
    }

    /**
     * Variables introduced by the rewritten DELETE template, each of which gets one existence
     * union in the WHERE clause; an empty list leaves the WHERE pattern unchanged.
     */
    private List<Node> freeVars = new ArrayList<Node>();

    /**
     * Returns the list itself rather than a copy.
     */
    public List<Node> getVarsInWhere() {
        return freeVars;
    }

    public void setVarsInWhere(List<Node> freeVars) {
        this.freeVars = freeVars;
    }

    /**
     * Expects the store location and the update file; the ontology and its type are loaded only
     * when exactly four arguments are given, so a third argument on its own is ignored.
     */
    public static void main(String args[]) throws IOException {

        System.out.println("Running SemMat2c (rew delete + materialize ...");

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

        UpdateSemanticsMat2c test = new UpdateSemanticsMat2c(ts);

        // This time covers rewriting, the update and materialization, while executeSemanticsMat2c
        // separately prints the rewriting time alone.
        Stopwatch sw = new Stopwatch();
        sw.start();
        test.executeSemanticsMat2c(update);
        sw.stop();

        System.out.println(sw.getTime() + "ms needed for update and materialization");

    }

    /**
     * Every visit except the ElementGroup one is a no-op, so the only thing the walk produces is
     * whereClause.
     */
    @Override
    public void visit(ElementTriplesBlock element) {

    }

    @Override
    public void visit(ElementPathBlock element) {

    }

    @Override
    public void visit(ElementFilter element) {

    }

    @Override
    public void visit(ElementAssign element) {

    }

    @Override
    public void visit(ElementBind element) {

    }

    @Override
    public void visit(ElementData element) {

    }

    @Override
    public void visit(ElementUnion element) {

    }

    @Override
    public void visit(ElementOptional element) {

    }

    /**
     * Each group visit overwrites this field, so it keeps the result for the last group the walker
     * reports.
     */
    private ElementGroup whereClause;

    @Override
    public void visit(ElementGroup group) {

        // The visited group is nested inside a fresh group so the extra constraints can be
        // appended beside it without changing the original pattern's elements.
        ElementGroup orig = new ElementGroup();
        orig.addElement(group);

        if (getVarsInWhere().size() != 0) {

            ElementGroup innerGroupOfUnions;
            ElementGroup outerGroup = new ElementGroup();
            ElementUnion union;
            ElementTriplesBlock t1b, t2b, t3b;

            List<Node> vars = getVarsInWhere();

            // For each free variable, require it to occur as subject, predicate or object
            for (Node var : vars) {

                innerGroupOfUnions = new ElementGroup();
                union = new ElementUnion();
                t1b = new ElementTriplesBlock();
                t2b = new ElementTriplesBlock();
                t3b = new ElementTriplesBlock();


                Node v1 = Var.createVariable("xs");
                Node v2 = Var.createVariable("xp");
                Node v3 = Var.createVariable("xo");

                // Create triples
                Triple t1 = Triple.create(var, v2, v3);
                // For free variable ?y the union becomes { ?y ?xp ?xo } UNION { ?xs ?y ?xo } UNION
                // { ?xs ?xp ?y }, which matches when ?y is bound to a term in some triple
                // position.
                Triple t2 = Triple.create(v1, var, v3);
                Triple t3 = Triple.create(v1, v2, var);

                t1b.addTriple(t1);
                t2b.addTriple(t2);
                t3b.addTriple(t3);

                union.addElement(t1b);
                union.addElement(t2b);
                union.addElement(t3b);

                innerGroupOfUnions.addElement(union);

                // Each union sits in its own inner group, and the inner groups are conjoined in
                // outerGroup, so every free variable has to be matched.
                outerGroup.addElement(innerGroupOfUnions);
            }

            // Add the group of unions
            orig.addElement(outerGroup);
        }

        whereClause = orig;
    }


    @Override
    public void visit(ElementDataset element) {

    }

    @Override
    public void visit(ElementNamedGraph element) {

    }

    @Override
    public void visit(ElementExists element) {

    }

    @Override
    public void visit(ElementNotExists element) {

    }

    @Override
    public void visit(ElementMinus element) {

    }

    @Override
    public void visit(ElementService element) {

    }

    @Override
    public void visit(ElementSubQuery element) {

    }
}
