package at.tuwien.dbai.rewriter;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.sparql.algebra.op.OpBGP;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.Quad;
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

/**
 * Rewrites the delete part of an update (cause-effect), runs it on the store and then reduces the store.
 * Blank nodes in the rewritten delete query are turned into variables; triples that are
 * new in the rewritten delete can be added to the WHERE as an OPTIONAL union.
 */
public class UpdateSemanticsRed1b implements ElementVisitor {

    private TripleStore tripleStore;

    public UpdateSemanticsRed1b(TripleStore tripleStore) {
        this.tripleStore = tripleStore;
    }

    /**
     * Only the first operation is taken, and it must be a DELETE/INSERT ... WHERE. The printed
     * time covers building the update string only.
     */
    public void executeSemanticsRed1b(UpdateRequest update) {
        Stopwatch sw = new Stopwatch();
        sw.start();

        String strUpdate = "";
        newDelRewTriples = null;

        // first need to get the insert and delete BGPs from the update, rewrite
        // the delete BGPs (cause-effect) and transform into one big BGP (triples as BGPs)
        List<Update> updates = update.getOperations();
        // get only the first operation
        UpdateModify updateMod = (UpdateModify) updates.get(0);
        // get the quads of the DELETE and INSERT templates
        List<Quad> deleteQuads = updateMod.getDeleteQuads();
        List<Quad> insertQuads = updateMod.getInsertQuads();

        CauseEffectRewriter rewriter = new CauseEffectRewriter(tripleStore.getOntTBox());

        // The rewritten delete's new variables and triples are handed to visit(ElementGroup),
        // which binds them in an OPTIONAL block of the WHERE.
        if (deleteQuads != null && deleteQuads.size() != 0) {
            List<Triple> deleteTriples = UtilFunctions.convertQuadToTriples(deleteQuads);
            BasicPattern bgpDelete = BasicPattern.wrap(deleteTriples);
            // run rewriting
            Set<List<Triple>> rewDelete = rewriter.rewrite_caus(new OpBGP(bgpDelete));
            // need to transform the blanknodes to unknown variables
            List<Triple> rewDeletef = rewriter.blankNodesToVars(UtilFunctions.flatten(rewDelete));
            // create the DELETE template
            strUpdate += "DELETE { " + UtilFunctions.createUpdate(rewDeletef);
            setVarsInWhere(getFreeVariables(bgpDelete.getList(), rewDeletef));
            setNewTriples(rewDeletef, deleteTriples);
        }

        if (insertQuads != null && insertQuads.size() != 0) {
            // transform the insert quads to triples
            List<Triple> insertTriples = UtilFunctions.convertQuadToTriples(insertQuads);
            strUpdate += "INSERT { " + UtilFunctions.createUpdate(insertTriples);
        }

        // walk through the where clause, add the union of triples to the where clause group & generate the where clause
        ElementWalker.walk(updateMod.getWherePattern(), this);
        // whereClause comes from visit(ElementGroup). With nested groups the outermost one is
        // visited last and wins. A pattern without a group leaves it null.
        strUpdate += "WHERE " + whereClause.toString();


        sw.stop();
        System.out.println(sw.getTime() + "ms needed for rewriting update.");

        System.out.println("The rewritten update:\n" + strUpdate);

        UpdateRequest updateReq = UtilFunctions.createUpdate(strUpdate);

        // run the update
        Dataset ds = tripleStore.getDataset();
        // Update and reduction share one write transaction. If either throws, commit and end are
        // not reached.
        ds.begin(ReadWrite.WRITE);
        tripleStore.runUpdate(updateReq);
        tripleStore.reduce();
        ds.commit();
        ds.end();
    }

    public static void main(String args[]) throws IOException {
        System.out.println("Running SemRed1 (rew del + ins + reduce) ...");
        TripleStore ts = new TripleStore("./TDB/tdbReduce");
        ts.init("src/Ontologies/universityRDFS.owl", "RDF/XML");

        UpdateRequest update = UpdateFactory.create(UtilFunctions.readFile("src/Updates/lubm01a.ru") );
        Stopwatch sw = new Stopwatch();
        sw.start();
        UpdateSemanticsRed1b test = new UpdateSemanticsRed1b(ts);
        test.executeSemanticsRed1b(update);
        sw.stop();
        System.out.println(sw.getTime() + "ms needed for update and reduce"  );
    }

    /**
     * Compute the new variables inserted in the rewritten delete query.
     * @param deleteBGPs the triples in the original delete query
     * @param rewDeleteBGPs the triples in the rewritten delete query
     * @return list of nodes containing the free variables in the rewritten query
     */
    private List<Node> getFreeVariables(List<Triple> deleteBGPs, List<Triple> rewDeleteBGPs) {
        List<Node> freeVars = new ArrayList<>();
        List<Node> delVars = getVariables(deleteBGPs);
        List<Node> rewDelVars = getVariables(rewDeleteBGPs);
        for (Node var : rewDelVars) {
            if (!delVars.contains(var))
                freeVars.add(var);
        }
        return freeVars;
    }

    /**
     * Gets a list of triples and returns a list of variables from them.
     * @param triples input triples
     * @return a list of variables
     */
    private List<Node> getVariables(List<Triple> triples) {
        List<Node> vars = new ArrayList<>();
        for (Triple triple : triples) {
            if (triple.getSubject().isVariable())
                vars.add(triple.getSubject());
            if (triple.getObject().isVariable())
                vars.add(triple.getObject());
        }
        return vars;
    }


    private List<Node> freeVars = new ArrayList<>();
    /**
     * Stays null until setNewTriples finds at least one triple that is not in the original delete.
     */
    private List<Triple> newDelRewTriples = null;
    private ElementGroup whereClause;

    public List<Node> getVarsInWhere() {
        return freeVars;
    }

    public void setVarsInWhere(List<Node> freeVars) {
        this.freeVars = freeVars;
    }

    /**
     * May return null.
     */
    public List<Triple> getNewDelRewTriples() {
        return newDelRewTriples;
    }

    /**
     * Appends each rewritten triple not contained in deleteTriples, compared with Triple.equals.
     * Both branches append the same way; the first only creates the list. The list is dropped
     * when the next update starts, and a triple repeated in rewDeletef is added again.
     */
    private void setNewTriples(List<Triple> rewDeletef, List<Triple> deleteTriples) {
        for (Triple rewTriple : rewDeletef) {
            if (!deleteTriples.contains(rewTriple)) {
                if (newDelRewTriples == null) {
                    newDelRewTriples = new ArrayList<>();
                    newDelRewTriples.add(rewTriple);
                }
                else
                    newDelRewTriples.add(rewTriple);
            }
        }
    }


    /**
     *  ElementVisitor Implementation
     */
    @Override
    public void visit(ElementTriplesBlock triplesBlock) {

    }

    @Override
    public void visit(ElementPathBlock pathBlock) {

    }

    @Override
    public void visit(ElementFilter filter) {

    }

    @Override
    public void visit(ElementAssign assign) {

    }

    @Override
    public void visit(ElementBind bind) {

    }

    @Override
    public void visit(ElementData data) {

    }

    @Override
    public void visit(ElementUnion union) {

    }

    @Override
    public void visit(ElementOptional optional) {

    }

    @Override
    public void visit(ElementGroup group) {
        ElementGroup orig = new ElementGroup();
        orig.addElement(group);

        // Nothing is added unless the rewriting introduced both new triples and new variables.
        if (getNewDelRewTriples() != null && getVarsInWhere().size() != 0) {

            ElementGroup outerGroup = new ElementGroup();
            ElementUnion union = null;
            ElementTriplesBlock tripleBlock = null;
            ElementOptional elemOptional;

            // One union branch is built per new triple. For new triples t1 and t2 the result is
            // OPTIONAL { { t1 } UNION { t2 } }.
            union = new ElementUnion();

            // one union branch per new triple of the rewritten delete, wrapped in an OPTIONAL
            for (Triple triple : getNewDelRewTriples()) {

                tripleBlock = new ElementTriplesBlock();
                tripleBlock.addTriple(triple);
                union.addElement(tripleBlock);
            }

            outerGroup.addElement(union);
            // OPTIONAL keeps solutions of the original pattern even when none of the new triples
            // match. Where one matches, its variables are bound for the DELETE template.
            elemOptional = new ElementOptional(outerGroup);
            orig.addElement(elemOptional);
        }
        whereClause = orig;
    }

    @Override
    public void visit(ElementDataset dataset) {

    }

    @Override
    public void visit(ElementNamedGraph namedGraph) {

    }

    @Override
    public void visit(ElementExists exists) {

    }

    @Override
    public void visit(ElementNotExists notExists) {

    }

    @Override
    public void visit(ElementMinus minus) {

    }

    @Override
    public void visit(ElementService service) {

    }

    @Override
    public void visit(ElementSubQuery subQuery) {

    }
}
