package at.tuwien.dbai.rewriter.incons;

import at.tuwien.dbai.rewriter.CauseEffectRewriter;
import at.tuwien.dbai.rewriter.TripleStore;
import at.tuwien.dbai.rewriter.UtilFunctions;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.sparql.algebra.Algebra;
import com.hp.hpl.jena.sparql.algebra.OpAsQuery;
import com.hp.hpl.jena.sparql.algebra.op.OpBGP;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.Quad;
import com.hp.hpl.jena.sparql.core.TriplePath;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.graph.NodeTransform;
import com.hp.hpl.jena.sparql.graph.NodeTransformLib;
import com.hp.hpl.jena.sparql.modify.request.UpdateModify;
import com.hp.hpl.jena.sparql.syntax.Element;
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
import com.hp.hpl.jena.sparql.util.FmtUtils;
import com.hp.hpl.jena.update.Update;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;
import com.hp.hpl.jena.vocabulary.RDF;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * A rewriting of materialization-based update 
 * to cautious semantic counterpart.
 * Works only for symmetric cautious.
 */
public class CautiousSemantics implements ElementVisitor{

    private TripleStore tripleStore;
    private ElementGroup whereClause;

    /**
     * Initialize cautious rewriter
     *
     * @param tripleStore		TripleStore with stored ontology, assertional data and technical triples for cause-effect rewriter
     */
    public CautiousSemantics(TripleStore tripleStore) {
        this.tripleStore = tripleStore;
    }

    /**
     * Main rewriting from materialization to cautious semantics
     *
     * @param update			input materialization-based update
     * @return					rewritten update for symmetric cautious semantics
     */
    public UpdateRequest rewriteSemMat2Cautious(UpdateRequest update){
        String strUpdate = "";
        List<Update> updates = update.getOperations();
        // Only the first operation is rewritten, and it must be a modify (DELETE/INSERT ... WHERE)
        // operation, or the cast throws.
        UpdateModify updateMod = (UpdateModify) updates.get(0);
        List<Quad> deleteQuads = updateMod.getDeleteQuads();
        List<Quad> insertQuads = updateMod.getInsertQuads();
        CauseEffectRewriter rewriter = new CauseEffectRewriter(tripleStore.getOntTBox());
        BasicPattern bgpDelete = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(deleteQuads));
        Set<List<Triple>> rewDelete = rewriter.rewrite_caus(new OpBGP(bgpDelete));
        // Blank nodes from the cause rewriting become variables. These new variables are what
        // getFreeVariables reports.
        List<Triple> rewDeletef = rewriter.blankNodesToVars(UtilFunctions.flatten(rewDelete));
        setVarsInWhere(getFreeVariables(bgpDelete.getList(),rewDeletef));
        BasicPattern bgpInsert = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(insertQuads));
        List<Triple> rewInsert = UtilFunctions.flatten(rewriter.rewrite_eff(new OpBGP(bgpInsert)));
        // Runs before getDifferentFromAxioms is queried in the loop below.
        tripleStore.getOntTBox().symClosure();
        // Outer braces are stripped so the pattern text can be pasted into each UNION branch.
        String where = UtilFunctions.trimBracketsWhere(updateMod.getWherePattern().toString());
        String rewWhere = "";

        for(Triple insTriple : rewInsert){
            // Only rdf:type effects produce branches. Their object is read with getURI, so it must
            // be a URI node.
            if(insTriple.predicateMatches(NodeFactory.createURI("http://www.w3.org/1999/02/22-rdf-syntax-ns#type"))){
                Node tClass = insTriple.getObject();
                Set<String> diffFrom = tripleStore.getOntTBox().getDifferentFromAxioms(tClass.getURI());
                for(String diffClass : diffFrom) {
                    // One branch per class declared different from the inserted class. For
                    // example, inserting ?x rdf:type <A>, where A is different from B, adds {
                    // where MINUS { ?x rdf:type <B> } }.
                    // A constant subject shares no variable with the WHERE, so MINUS would keep
                    // everything; FILTER NOT EXISTS checks it instead.
                    rewWhere += "\nUNION\n { " + where +
                            (insTriple.getSubject().isVariable() ? " MINUS {" : " FILTER NOT EXISTS {") +
                            FmtUtils.stringForNode(insTriple.getSubject()) + " " + UtilFunctions.addEnclosingURI(RDF.type.toString()) + " " + UtilFunctions.addEnclosingURI(NodeFactory.createURI(diffClass).toString()) +
                            "} }";

                    // Shared across every cause triple for this class, so each renamed copy of the
                    // WHERE pattern gets names that no earlier copy used.
                    HashSet<String> usedVars = new HashSet<>();
                    Substitute s = null;
                    for(Triple cause : rewDeletef) {
                        if(cause.getPredicate().matches(NodeFactory.createURI("http://www.w3.org/1999/02/22-rdf-syntax-ns#type")) && cause.objectMatches(NodeFactory.createURI(diffClass))){
                            // A new Substitute per cause gives each copy its own freshNames map.
                            // The freshVar call in the FILTER below therefore returns the same
                            // name the copy gave that variable.
                            s = new Substitute(usedVars);
                            updateMod.getWherePattern().visit(s);
                            usedVars.addAll(s.used);
                            // This branch joins the original pattern with a renamed copy of it.
                            // The FILTER ties the renamed subject of the deleted disjoint-class fact to the
                            // subject being inserted.
                            rewWhere += "\nUNION\n {" +
                                    where + " . " +
                                    UtilFunctions.trimBracketsWhere(s.output.toString()) + " . " +
                                    "FILTER ("  + FmtUtils.stringForNode(cause.getSubject().isVariable() ? Var.alloc(s.freshVar(cause.getSubject().getName())) : cause.getSubject())
                                    + " = " + FmtUtils.stringForNode(insTriple.getSubject()) + ")"+
                                    " }";

                        }
                    }
                }
            }
        }
        // Drops the leading "\nUNION" (six characters) of the first branch and keeps its newline,
        // so the branches form one UNION. With no branch the WHERE stays as it was.
        rewWhere = rewWhere.isEmpty() ? updateMod.getWherePattern().toString() : "{" + rewWhere.substring(6,rewWhere.length()) + "}";
        System.out.println(rewWhere);
        strUpdate += rewDeletef.isEmpty() ? "" : "DELETE { " + UtilFunctions.createUpdate(rewDeletef);

        // The free variables must be set before the walk below, because visit(ElementGroup) reads
        // them.
        setVarsInWhere(getFreeVariables(bgpDelete.getList(),rewDeletef));
        strUpdate += rewInsert.isEmpty() ? "" : "INSERT { " + UtilFunctions.createUpdate(rewInsert);

        // walk the where pattern to build patterns binding the free variables of the rewritten delete clause
        ElementWalker.walk(updateMod.getWherePattern(), this);
        // Each group visit rebuilds whereClause from the free variables alone, so nested groups
        // all leave the same result. The pattern needs at least one group for whereClause to be
        // set.
        strUpdate += "WHERE {" + rewWhere + whereClause.toString() + "\n}";
        System.out.println(strUpdate);
        return UtilFunctions.createUpdate(strUpdate);
    }

    /**
     * Computes free variables in rewritten delete clause. Those variables should be in WHERE clause.
     * Variable is considered as free after rewriting delete clause, if it wasn't in original delete clause
     *
     * @param deleteBGPs		original clause of triples to be deleted
     * @param rewDeleteBGPs		rewritten clause of triples to be deleted
     * @return					free variables - should be in WHERE clause
     */
    private List<Node> getFreeVariables(List<Triple> deleteBGPs, List<Triple> rewDeleteBGPs){
        // Variables are not deduplicated. A variable that occurs twice in the rewritten delete
        // clause is listed twice and gets two binding patterns.
        List<Node> freeVars = new ArrayList<>();
        List<Node> delVars = getVariables(deleteBGPs);
        List<Node> rewDelVars = getVariables(rewDeleteBGPs);
        for(Node var : rewDelVars){
            if (!delVars.contains(var)){
                freeVars.add(var);
            }
        }
        return freeVars;
    }

    /**
     * Computes subject and object variables in BGP
     *
     * @param triples	 	triples from any triple block
     * @return				list of Nodes with variables
     */
    private List<Node> getVariables(List<Triple> triples){
        // Predicate variables are ignored; only subject and object positions are collected.
        List<Node> vars = new ArrayList<>();
        for(Triple triple : triples){
            if (triple.getSubject().isVariable()){
                vars.add(triple.getSubject());
            }
            if (triple.getObject().isVariable()){
                vars.add(triple.getObject());
            }
        }
        return vars;
    }

    private List<Node> freeVars = new ArrayList<>();

    /**
     * Returns free variables for WHERE clause (set through {@link #setVarsInWhere(List)})
     *
     * @return		free variables
     */
    public List<Node> getVarsInWhere(){
        return freeVars;
    }

    /**
     * Sets free variables for WHERE clause.
     * These variables are occurred in after rewriting, but not in the original BGP
     *
     * @param freeVars		free variables to add in WHERE clause
     */
    public void setVarsInWhere(List<Node> freeVars){
        this.freeVars = freeVars;
    }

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
        // bind each free variable in the form {{ {?v ?A1 ?B1} UNION {?A1 ?v ?B1} UNION {?A1 ?B1 ?v} }}
        ElementGroup bindingGroup = new ElementGroup();
        // With no free variables the WHERE addition is an empty group.
        if(getVarsInWhere().size() != 0) {
            ElementGroup innerGroupOfUnions = null;
            ElementGroup outerGroup = new ElementGroup();
            ElementUnion union = null;
            ElementTriplesBlock tripleBlock1 = null;
            ElementTriplesBlock tripleBlock2 = null;
            ElementTriplesBlock tripleBlock3 = null;

            List<Node> vars = getVarsInWhere();
            // Gives each free variable its own ?Ai and ?Bi, so the patterns for different
            // variables do not join through shared helpers. For example, the second variable uses
            // ?A2 and ?B2.
            int i = 1;
            for (Node var : vars) {
                innerGroupOfUnions = new ElementGroup();
                union = new ElementUnion();
                tripleBlock1 = new ElementTriplesBlock();
                tripleBlock2 = new ElementTriplesBlock();
                tripleBlock3 = new ElementTriplesBlock();
                Node firstVar = NodeFactory.createVariable("A" + i);
                Node secondVar = NodeFactory.createVariable("B" + i);
                // The three triples place the variable in subject, predicate and object position,
                // so it is bound by any triple that contains it.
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
                outerGroup.addElement(innerGroupOfUnions);
                i++;
            }
            bindingGroup.addElement(outerGroup);
        }
        whereClause = bindingGroup;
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



    public static void main(String[] args) throws IOException {
        // remove previous triple store directory
        FileUtils.deleteDirectory(new File("./TDB/tdbMat1"));
        TripleStore ts = new TripleStore("./TDB/tdbMat1");
        System.out.println(new File("").getAbsolutePath());
        ts.init("src/Ontologies/DL15.ttl", "TTL");
        ts.materialize();
        UpdateRequest update = UpdateFactory.create( UtilFunctions.readFile("src/Updates/updateInc.ru") );
        CautiousSemantics test = new CautiousSemantics(ts);
        UpdateRequest rewUpdate = test.rewriteSemMat2Cautious(update);
        ts.runUpdate(rewUpdate);
    }

    /**
     * Substitutes all variables in the WHERE clause by fresh names with a suffix appended to the variable name
     *
     */
    static class Substitute implements ElementVisitor, NodeTransform {
        /**
         * Holds the copy of the element visited last. Callers read it right after each visit,
         * before the next visit overwrites it.
         */
        Element output = null;
        HashMap<String,String> freshNames = new HashMap<>();
        HashSet<String> used = new HashSet<>();

        /**
         * Rename variable by appending a suffix to it
         * @param var		variable to be renamed
         * @return			new variable's name with suffix after
         */
        String freshVar(String var) {
            // Repeated calls for the same variable return the same name, keeping renaming
            // consistent within one copy.
            if (freshNames.containsKey(var))
                return freshNames.get(var);
            String suffix = "1";
            while (used.contains(var+suffix)) {
                int lastChar = suffix.length()-1;
                if (suffix.charAt(lastChar)=='Z')
                    suffix += '0';
                else
                    suffix = suffix.substring(0, lastChar)
                            + suffix.charAt(lastChar) + 1;
            }
            freshNames.put(var, var+suffix);
            used.add(freshNames.get(var));
            return freshNames.get(var);
        }


        public Substitute(Collection<String> used) {
            this.used.addAll(used);
        }

        @Override public void visit(ElementBind bind) {
            output = new ElementBind(Var.alloc(freshVar(bind.getVar().getVarName())), bind.getExpr().applyNodeTransform(this));
        }

        @Override public void visit(ElementDataset dataset) {}

        @Override public void visit(ElementFilter filter) {
            output = new ElementFilter(filter.getExpr().applyNodeTransform(this));
        }

        @Override public void visit(ElementTriplesBlock triplesBlock) {
            ElementTriplesBlock newBlock = new ElementTriplesBlock();
            Iterator<Triple> elts = triplesBlock.patternElts();
            while (elts.hasNext()) {
                Triple t = elts.next();
                newBlock.addTriple(Triple.create(convert(t.getSubject()), t.getPredicate(), convert(t.getObject())));
            }
            output = newBlock;
        }

        @Override public void visit(ElementPathBlock pathBlock) {
            ElementPathBlock newBlock = new ElementPathBlock();
            Iterator<TriplePath> pathElts = pathBlock.patternElts();
            while (pathElts.hasNext()) {
                TriplePath tp = pathElts.next();
                Node s = tp.getSubject(), o = tp.getObject();
                if (s.isVariable())
                    s = NodeFactory.createVariable(freshVar(s.toString().substring(1)));
                if (o.isVariable())
                    o = NodeFactory.createVariable(freshVar(o.toString().substring(1)));
                // Only subject and object are renamed; the predicate or path is kept as it is.
                newBlock.addTriple(tp.isTriple() ? new TriplePath(Triple.create(s, tp.getPredicate(), o)) : new TriplePath(s, tp.getPath(), o));
            }
            output = newBlock;
        }

        @Override public void visit(ElementAssign assign) {}

        @Override public void visit(ElementData data) {
            output = FaintHeartedSemantics.Substitution.copy(data, this);
        }

        @Override public void visit(ElementUnion union) {
            ElementUnion newUnion = new ElementUnion();
            for (Element elt : union.getElements()) {
                // The shared output must be read straight after each child visit.
                elt.visit(this);
                newUnion.addElement(output);
            }
            output = newUnion;
        }

        @Override public void visit(ElementOptional optional) {
            Element optionalPart = optional.getOptionalElement();
            optionalPart.visit(this);
            output = new ElementOptional(output);
        }

        @Override public void visit(ElementGroup group) {
            List<Element> elts = group.getElements();
            ElementGroup gr = new ElementGroup();
            for (Element elt : elts) {
                elt.visit(this);
                gr.addElement(output);
            }
            output = gr;
        }

        @Override public void visit(ElementNamedGraph namedGraph) {
            Element elt = namedGraph.getElement();
            elt.visit(this);
            output = new ElementNamedGraph(convert(namedGraph.getGraphNameNode()), output);
        }

        @Override public void visit(ElementExists exists) {
            Element elt = exists.getElement();
            elt.visit(this);
            output = new ElementExists(output);
        }

        @Override public void visit(ElementNotExists notExists) {
            Element elt = notExists.getElement();
            elt.visit(this);
            output = new ElementNotExists(output);
        }

        @Override public void visit(ElementMinus minus) {
            Element elt = minus.getMinusElement();
            elt.visit(this);
            output = new ElementMinus(output);
        }

        @Override public void visit(ElementService service) {
            Element elt = service.getElement();
            elt.visit(this);
            // The service node is rebuilt from its URI, so it must be a URI node.
            output = new ElementService(service.getServiceNode().getURI(), output);
        }

        @Override public void visit(ElementSubQuery subQuery) {
            // Renamed through its algebra, so the projection and the modifiers take the new names too.
            output = new ElementSubQuery(OpAsQuery.asQuery(NodeTransformLib.transform(this, Algebra.compile(subQuery.getQuery()))));
        }

        @Override public Node convert(Node node) {
            return node.isVariable() ? Var.alloc(freshVar(node.getName())) : node;
        }
    }
}
