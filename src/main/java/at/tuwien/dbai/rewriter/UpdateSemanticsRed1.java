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

/**
 * Rewrites the delete part of an update (cause-effect), runs it on the store and then reduces the store.
 * The update is rewritten to handle blank nodes in the delete query as
 * variables with all possible PSO positions in the entire triplestore.
 */
public class UpdateSemanticsRed1 implements ElementVisitor {

    private TripleStore tripleStore;

    public UpdateSemanticsRed1(TripleStore tripleStore) {
        this.tripleStore = tripleStore;
    }

    /**
     * Rewrites and runs only the first operation of the request, which must be a DELETE/INSERT ...
     * WHERE. An empty request or another operation kind throws before anything is written. The
     * time printed covers building the update string only, not running it.
     */
    public void executeSemanticsRed1(UpdateRequest update) {
        Stopwatch sw = new Stopwatch();
        sw.start();

        String strUpdate = "";
        setVarsInWhere(new ArrayList<Node>());

        // first need to get the insert and delete BGPs from the update, rewrite
        // the delete BGPs (cause-effect) and transform into one big BGP (triples as BGPs)
        List<Update> updates = update.getOperations();
        // get only the first operation
        UpdateModify updateMod = (UpdateModify) updates.get(0);
        // get the quads of the DELETE and INSERT templates
        List<Quad> deleteQuads = updateMod.getDeleteQuads();
        List<Quad> insertQuads = updateMod.getInsertQuads();

        CauseEffectRewriter rewriter = new CauseEffectRewriter(tripleStore.getOntTBox());

        // An absent or empty DELETE template skips rewriting and leaves freeVars empty, as set
        // above.
        if (deleteQuads != null && deleteQuads.size() != 0) {
            // The original delete triples stay in bgpDelete so their variables can be compared
            // with the rewritten ones below.
            BasicPattern bgpDelete = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(deleteQuads));
            // make sure to get the free variables from the DELETE; if they are a result
            // of the rewriting - put them in the WHERE
            // run rewriting
            Set<List<Triple>> rewDelete = rewriter.rewrite_caus(new OpBGP(bgpDelete));
            // need to transform the blanknodes to unknown variables
            List<Triple> rewDeletef = rewriter.blankNodesToVars(UtilFunctions.flatten(rewDelete));
            // create the DELETE template
            strUpdate += "DELETE { " + UtilFunctions.createUpdate(rewDeletef);

            // if the rewritten delete contains variables that did not exist previously, add them to the WHERE
            setVarsInWhere(getFreeVariables(bgpDelete.getList(), rewDeletef));
        }

        if (insertQuads != null && insertQuads.size() != 0) {
            // transform the insert quads to triples
            List<Triple> insertTriples = UtilFunctions.convertQuadToTriples(insertQuads);
            strUpdate += "INSERT { " + UtilFunctions.createUpdate(insertTriples);
        }

        // walk through the where clause, add the union of triples to the where clause group & generate the where clause
        ElementWalker.walk(updateMod.getWherePattern(), this);
        // whereClause is set only by visit(ElementGroup). ElementWalker visits children before
        // their parent, so with nested groups the outermost group is written last. A WHERE pattern
        // with no group leaves it null.
        strUpdate += "WHERE " + whereClause.toString();

        sw.stop();
        System.out.println(sw.getTime() + "ms needed for rewriting update.");

        System.out.println("The rewritten update:\n" + strUpdate);

        UpdateRequest updateReq = UtilFunctions.createUpdate(strUpdate);

        // run the update
        Dataset ds = tripleStore.getDataset();
        // The update and the reduction run in one write transaction, so a single commit covers
        // both. If either throws, commit and end are not reached.
        ds.begin(ReadWrite.WRITE);
        tripleStore.runUpdate(updateReq);
        tripleStore.reduce();
        ds.commit();
        ds.end();
    }

    /**
     * Paths are relative to the working directory.
     */
    public static void main(String args[]) throws IOException {
        System.out.println("Running SemRed1 (rew del + ins + reduce) ...");
        TripleStore ts = new TripleStore("./TDB/tdbReduce");
        ts.init("src/Ontologies/universityRDFS.owl", "RDF/XML");

        UpdateRequest update = UpdateFactory.create(UtilFunctions.readFile("src/Updates/lubm01a.ru") );
        Stopwatch sw = new Stopwatch();
        sw.start();
        UpdateSemanticsRed1 test = new UpdateSemanticsRed1(ts);
        test.executeSemanticsRed1(update);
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
        // Only subject and object positions are collected, so a variable used only as a predicate
        // is never reported as free. Both lists may hold duplicates. If ?x appears twice in the
        // rewritten delete and not in the original, the result is [?x, ?x].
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


    /**
     * Filled by executeSemanticsRed1 and read when the WHERE pattern is walked, so it must be set
     * before the walk.
     */
    private List<Node> freeVars = new ArrayList<>();
    private ElementGroup whereClause;

    public List<Node> getVarsInWhere() {
        return freeVars;
    }

    public void setVarsInWhere(List<Node> freeVars) {
        this.freeVars = freeVars;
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
        // The original pattern is wrapped so the generated groups can be appended beside it and
        // joined with it.
        ElementGroup orig = new ElementGroup();
        orig.addElement(group);

        if (getVarsInWhere().size() != 0) {

            ElementGroup innerGroupOfUnions = null;
            ElementGroup outerGroup = new ElementGroup();
            ElementUnion union = null;
            ElementTriplesBlock tripleBlock1 = null;
            ElementTriplesBlock tripleBlock2 = null;
            ElementTriplesBlock tripleBlock3 = null;

            // create a union of 3 triples for each of the variables and add to group
            List<Node> vars = getVarsInWhere();
            // The counter gives each free variable its own ?A/?B pair, so the unions for different
            // variables share no helper variables.
            int i = 1;
            for (Node var : vars) {
                // create the union
                innerGroupOfUnions = new ElementGroup();
                union = new ElementUnion();
                tripleBlock1 = new ElementTriplesBlock();
                tripleBlock2 = new ElementTriplesBlock();
                tripleBlock3 = new ElementTriplesBlock();

                Node firstVar = Var.createVariable("A" + i);
                Node secondVar = Var.createVariable("B" + i);

                // The three triples place the variable in subject, predicate and object position.
                // For ?v with i = 1 this gives { ?v ?A1 ?B1 } UNION { ?A1 ?v ?B1 } UNION { ?A1 ?B1
                // ?v }, which binds ?v to every node occurring anywhere in the store.
                Triple firstTriple = Triple.create(var, firstVar, secondVar);
                Triple secondTriple = Triple.create(firstVar, var, secondVar);
                Triple thirdTriple = Triple.create(firstVar, secondVar, var);

                tripleBlock1.addTriple(firstTriple);
                tripleBlock2.addTriple(secondTriple);
                tripleBlock3.addTriple(thirdTriple);

                union.addElement(tripleBlock1);
                union.addElement(tripleBlock2);
                union.addElement(tripleBlock3);

                innerGroupOfUnions.addElement(union);
                // The groups are joined, so each free variable must occur somewhere in the store.
                // Against an empty store the WHERE yields no rows and nothing is deleted or
                // inserted.
                outerGroup.addElement(innerGroupOfUnions);
                i++;
            }
            orig.addElement(outerGroup);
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
