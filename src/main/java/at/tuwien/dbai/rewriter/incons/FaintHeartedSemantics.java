/*
 * Rewrites a SPARQL DELETE/INSERT WHERE update into one update whose WHERE is a UNION of two
 * branches, using the ontology TBox held by a TripleStore. The delete template is expanded with
 * the causes that CauseEffectRewriter finds. Variables that appear only in that expansion are kept
 * in the freeVars field for the insert step. The insert template is expanded with its effects and
 * renamed through Substitution, so a renamed copy of the WHERE binds the inserts while the
 * original WHERE binds the deletes. VarCollector gathers the WHERE's variable names that the
 * renaming must avoid, and main runs sample updates against a materialized store.
 */
package at.tuwien.dbai.rewriter.incons;

import at.tuwien.dbai.rewriter.CauseEffectRewriter;
import at.tuwien.dbai.rewriter.Stopwatch;
import at.tuwien.dbai.rewriter.TripleStore;
import at.tuwien.dbai.rewriter.UtilFunctions;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.sparql.algebra.Algebra;
import com.hp.hpl.jena.sparql.algebra.OpAsQuery;
import com.hp.hpl.jena.sparql.algebra.op.OpBGP;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.Quad;
import com.hp.hpl.jena.sparql.core.TriplePath;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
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
import com.hp.hpl.jena.sparql.util.FmtUtils;
import com.hp.hpl.jena.update.Update;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class FaintHeartedSemantics {

  /**
   * The store whose ontology TBox drives the cause and effect rewriting and supplies the
   * different-from axioms.
   */
  private TripleStore tripleStore;

  public FaintHeartedSemantics(TripleStore tripleStore) {
    this.tripleStore = tripleStore;
  }
  
  /**
   * Only the first operation is read, and it must be an UpdateModify or the cast throws
   * ClassCastException. With no insert quads the request comes back unchanged, though a non-empty
   * delete part still replaces freeVars. Otherwise a new update is built as text and parsed by
   * UtilFunctions.createUpdate.
   */
  public UpdateRequest rewriteSemMat2FaintHearted(UpdateRequest update) {
    List<Update> updates = update.getOperations();
    UpdateModify updateMod = (UpdateModify) updates.get(0);
    List<Quad> deleteQuads = updateMod.getDeleteQuads();
    List<Quad> insertQuads = updateMod.getInsertQuads();
    CauseEffectRewriter cer = new CauseEffectRewriter(tripleStore.getOntTBox());
    BasicPattern bgpDelete = null;
    Set<List<Triple>> rewDelete = null;
    List<Triple> tplInsEff = new ArrayList<>();
    List<Triple> tplInsEffSub = new ArrayList<>();
    List<Triple> tplDeletef = new ArrayList<>();
    Substitution subIns = null;
    
    // get rewritten delete triples

    if (deleteQuads != null && !deleteQuads.isEmpty()) {
      // Delete triples are rewritten with their causes, flattened and have blank nodes turned into
      // variables; each variable of that result missing from the original delete pattern is stored
      // as free.
      bgpDelete = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(deleteQuads));
      rewDelete = cer.rewrite_caus(new OpBGP(bgpDelete));
      tplDeletef = cer.blankNodesToVars(UtilFunctions.flatten(rewDelete));
      setVarsInWhere(getFreeVariables(bgpDelete.getList(), tplDeletef));
    }
    if (insertQuads != null && !insertQuads.isEmpty()) {
      BasicPattern bgpInsert = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(insertQuads));
      tplInsEff = UtilFunctions.flatten(cer.rewrite_eff(new OpBGP(bgpInsert)));
      
      // The WHERE's own names plus the free variables (with the leading '?' cut off) become
      // prohibited names, so every renamed insert variable differs from them. Example: a WHERE
      // using ?x makes getSub("x") yield X1.
      VarCollector vc = new VarCollector();
      updateMod.getWherePattern().visit(vc);
      HashSet<String> usedVars = new HashSet<>(vc.getVars());
      for (Node n : freeVars)
        usedVars.add(n.toString().substring(1));
      subIns = new Substitution(usedVars);
      for (Triple t : tplInsEff) {
          tplInsEffSub.add(subIns.subTriple(t));
      }
      // symClosure is run on the TBox before getDifferentFromAxioms is read in the loop below.
      tripleStore.getOntTBox().symClosure();
      // The renamed copy of the WHERE uses the same mapping as tplInsEffSub, so its bindings feed
      // the renamed insert template.
      updateMod.getWherePattern().visit(subIns);
      String insCopyWhere = subIns.output.toString();
      
      Node TYPE = NodeFactory.createURI("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
      // sub starts from a copy of the names used so far and is replaced by each newer
      // substitution, so every fresh name made below avoids all earlier ones.
      Substitution sub = new Substitution(subIns.getUsedVars());
      String strClashes = "";
      // Only rdf:type effects are checked for clashes; each inserted class is paired with the
      // classes the TBox marks as different from it.
      for (Triple insTriple : tplInsEff) {
        if (!insTriple.predicateMatches(TYPE))
          continue;
        Node x = insTriple.getSubject();
        String xVal = x.toString();
        if (x.isVariable()) {
          // getSub returns the name already given when tplInsEffSub was built, so x is the same
          // variable as in the renamed copy and insert template.
          xVal = subIns.getSub(x.getName());
          x = Var.alloc(xVal);
        } else {
          // A constant subject gets a fresh variable, bound to it in the insert copy and put for it
          // in the insert template, so that the clash check below has a variable to join on.
          xVal = Substitution.freshVar(sub.getUsedVars(), "X");
          sub.addUsedVar(xVal);
          insCopyWhere += String.format(" BIND(%s AS ?%s)", FmtUtils.stringForNode(x), xVal);
          for (int i = 0; i < tplInsEffSub.size(); i++) {
            Triple t = tplInsEffSub.get(i);
            if (t.subjectMatches(x))
              tplInsEffSub.set(i, Triple.create(Var.alloc(xVal), t.getPredicate(), t.getObject()));
          }
          x = Var.alloc(xVal);
        }
        Node tClass = insTriple.getObject();
        // Each different-from class gives the triple x rdf:type that class, a possible clash for
        // the inserted type.
        Set<String> diffFrom = tripleStore.getOntTBox().getDifferentFromAxioms(tClass.getURI());
        Set<Triple> causDiff = new HashSet<>();
        for (String diffClass : diffFrom) {
          Triple diffTriple = Triple.create(x, TYPE, NodeFactory.createURI(diffClass));
          boolean isMaterialized = true;
          if (!isMaterialized) {
            List<Triple> causDiffUnsafe = cer.blankNodesToVars(UtilFunctions.flatten(cer.rewrite_caus(new OpBGP(BasicPattern.wrap(Collections.singletonList(diffTriple))))));
            for (Triple unsafe : causDiffUnsafe) {
              Node s = unsafe.getSubject();
              Node o = unsafe.getObject();
              if (s.isVariable() && !x.equals(s)) {
                String sName = Substitution.freshVar(sub.getUsedVars(), s.toString().substring(1));
                s = NodeFactory.createVariable(sName);
                sub.addUsedVar(sName);
              }
              if (o.isVariable() && !x.equals(o)) {
                String oName = Substitution.freshVar(sub.getUsedVars(), o.toString().substring(1));
                o = NodeFactory.createVariable(oName);
                sub.addUsedVar(oName);
              }
              causDiff.add(Triple.create(s, unsafe.getPredicate(), o));
            }
            continue;
          }
            causDiff.add(diffTriple);
        }
        // For each clash triple, noClash collects copies of the WHERE in which a delete of the
        // same class binds its subject to x; those rows are taken away with MINUS.
        for (Triple causT : causDiff) {
          String noClash = "";
          if (causT.predicateMatches(TYPE)) {
            for (Triple tdel : tplDeletef) {
              if (!tdel.predicateMatches(TYPE) || !tdel.objectMatches(causT.getObject()))
                continue;
              Substitution newSub = new Substitution(sub.getUsedVars());
              String strFilter = "";
              Node z = tdel.getSubject();
              if (z.isVariable())
                newSub.setSub(z.getName(), xVal);
              else // z is a URI, bound to x in the copy so that MINUS removes the clash of x = z
                strFilter = String.format("BIND(<%s> AS ?%s)", z.getURI(), xVal);
              // The delete's subject variable becomes xVal and every other variable gets a fresh
              // name, so this copy shares only xVal with the insert copy.
              updateMod.getWherePattern().visit(newSub);
              noClash += String.format(" {%s %s} UNION\n", newSub.output, strFilter);
              sub = newSub;
            }
          } else {
            // For a property clash, each delete triple with the same predicate is matched position
            // by position. Example: delete (:a p ?y) against clash (?X1 p ?Z1): the constant
            // subject adds a filter "?X1 = " plus :a's formatted node, and ?y is mapped to Z1 with
            // bound(?Z1) added.
            for (Triple tdel : tplDeletef) {
              if (!tdel.predicateMatches(causT.getPredicate()))
                continue;
              Node[] delSO = {tdel.getSubject(), tdel.getObject()};
              Node[] causSO = {causT.getSubject(), causT.getObject()};
              String[] causVal = new String[2];
              for (int i = 0; i < causSO.length; i++)
                causVal[i] = causSO[i].isVariable() ? causSO[i].getName() : UtilFunctions.addEnclosingURI(causSO[i].getURI());
              Substitution newSub = new Substitution(sub.getUsedVars());
              String strFilter = "";
              for (int i = 0; i < 2; i++) {
                if (delSO[i].isVariable()) {
                  newSub.setSub(delSO[i].getName(), causVal[i]);
                  if (causSO[i].isVariable()) {
                    strFilter += (strFilter.isEmpty() ? "" : " && ") + String.format("bound(?%s)", causVal[i]);
                  }
                } else
                  strFilter += (strFilter.isEmpty() ? "" : " && ") + String.format("%s%s = %s", causSO[i].isVariable() ? "?" : "", causVal[i], FmtUtils.stringForNode(delSO[i]));
              }
              updateMod.getWherePattern().visit(newSub);
              // A copy with no conditions goes in bare; otherwise it is wrapped with a FILTER over
              // the collected conditions.
              if (strFilter.isEmpty())
                noClash += String.format(" {%s} \n UNION", newSub.output);
              else
                noClash += String.format(" {{%s} FILTER(%s)} \n UNION", newSub.output, strFilter);
              sub = newSub;
            }
          }
          // Trimming drops the newline after a type clash's last " UNION", so both branch styles
          // end in "UNION" and those five letters are cut. Example: "{A} UNION\n {B} UNION\n"
          // becomes " MINUS {{A} UNION\n {B} }". If no delete matched, noClash stays empty and the
          // clash stands without MINUS.
          noClash = noClash.trim();
          if(noClash.endsWith("UNION"))
            noClash = String.format(" MINUS {%s}", noClash.substring(0, noClash.length()-5));
          if (!strClashes.isEmpty())
            strClashes += "\n UNION ";
          // Clashes are joined by UNION, each as the clash triple followed by its MINUS part.
          strClashes += String.format("{{%s}%s}", print(causT), noClash);
        }
      }
      // Each delete triple mentioning a free variable becomes an OPTIONAL on the original branch,
      // so those variables can be bound for the DELETE template without dropping rows that have no
      // match.
      String strBindFreeVars = "";
      for (Triple triple : tplDeletef) {
        Node subj = triple.getSubject();
        Node obj = triple.getObject();
        if ((subj.isVariable() && freeVars.contains(subj))
            || (obj.isVariable() && freeVars.contains(obj)))
              strBindFreeVars += String.format("\n OPTIONAL {%s}", print(triple));
      }
      // Left branch: the renamed insert copy minus every clash; right branch: the original WHERE
      // plus the OPTIONALs. The copy binds only renamed names and the original branch only
      // original ones, while DELETE uses original names and INSERT renamed ones.
      String rewWhere = String.format("{%s \n MINUS {%s}}\n UNION {{%s} %s}", insCopyWhere, strClashes, updateMod.getWherePattern(), strBindFreeVars);
      
      // These strings hold comma-separated fn:concat arguments such as ", ?X1, \" a Student \""
      // for a readable test query; the leading comma is cut afterwards.
      String strInsTpl = "";
      String strDelTpl = "";
      for (Triple t : tplInsEffSub) {
        if (t.predicateMatches(TYPE)) {
          if (t.getSubject().isVariable())
            strInsTpl += String.format(", %s, \" a %s \"", t.getSubject().toString(), lastElt(t.getObject()));
          else
            strInsTpl += String.format(", \" %s a %s \"", lastElt(t.getSubject()), lastElt(t.getObject()));
        }
      }
      if (!strInsTpl.isEmpty())
        strInsTpl = strInsTpl.substring(1);
      for (Triple t : tplDeletef) {
        // Type predicates print as "a", any other predicate by its local name.
        String predicate = t.predicateMatches(TYPE) ? "a" : (t.getPredicate().getLocalName());
        if (t.getSubject().isVariable())
          strDelTpl += String.format(", %s, \" %s %s \"", t.getSubject().toString(), predicate, lastElt(t.getObject()));
        else
          strDelTpl += String.format(", \" %s %s %s \"", lastElt(t.getSubject()), predicate, lastElt(t.getObject()));
      }
      if (!strDelTpl.isEmpty())
        strDelTpl = strDelTpl.substring(1);
      
      // When a template part is empty, its bare "%s" consumes the empty string so the later
      // arguments keep their positions.
      String testQuery = String.format(
          "\n\n"
          + "prefix : <http://example.org/>\n"
          + "prefix owl: <http://www.w3.org/2002/07/owl#>\n"
          + "prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"
          + "prefix fn: <http://www.w3.org/2005/xpath-functions#>\n"
          + "SELECT DISTINCT"
          + ( strInsTpl.isEmpty() ? "%s" 
              : "(fn:concat(\"INSERT {\", %s, \"}\") as ?Ins)\n") 
          + (strDelTpl.isEmpty() ? "%s"
              : "     (fn:concat(\"DELETE {\", %s, \"}\") as ?Del) \n")
          + " WHERE {%s}\n", strInsTpl, strDelTpl, rewWhere);
      // The test query is only printed; the returned update is built separately below.
      System.out.println(testQuery);
      
      // DELETE takes the expanded delete triples under their original names and INSERT the renamed
      // effects; a part is left out when its list is empty.
      String strDelete = tplDeletef.isEmpty() ? "" : ("DELETE {" + UtilFunctions.createUpdate(tplDeletef) + "\n");
      String strInsert = tplInsEffSub.isEmpty() ? "" : ("INSERT {" + UtilFunctions.createUpdate(tplInsEffSub) + "\n");
      String strUpdate = strDelete + strInsert +  String.format("WHERE {%s}", rewWhere);
      return UtilFunctions.createUpdate(strUpdate);
      }
    return update;
  }
  
  String lastElt(Node node) {
    String strNode = node.toString();
    int lastSlash = strNode.lastIndexOf('/');
    if (lastSlash < 0)
      return strNode;
    return strNode.substring(lastSlash + 1).replaceAll("#>", "");
  }

  /**
   * Keeps, in order, each subject or object variable of the rewritten pattern that the original
   * delete pattern lacks; duplicates stay and predicate variables are not looked at. Example:
   * delete (?x type A) rewritten to (?x p ?y) gives [?y].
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
   * Subject and object variables in triple order, duplicates included.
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
   * Free variables from the last delete rewrite: written in the delete step and read in the insert
   * step, and empty until a request with deletes is rewritten.
   */
  private List<Node> freeVars = new ArrayList<>();

  public List<Node> getVarsInWhere() {
    return freeVars;
  }
  
  public void setVarsInWhere(List<Node> freeVars) {
    this.freeVars = freeVars;
  }
  
  /**
   * Recreates the store directory, loads and materializes the ontology, then rewrites and runs
   * update files 1 to 7, stopping at the first missing one. Each runs in a write transaction that
   * is aborted, so every update sees the same materialized data; the timing covers both rewriting
   * and running.
   */
  public static void main(String[] args) throws IOException {
    FileUtils.deleteDirectory(new File("./TDB/tdbMat1"));
    TripleStore ts = new TripleStore("./TDB/tdbMat1");   
    System.out.println("Reading the ontology file...");
    ts.init("src/Ontologies/UnivSmall.ttl", "TTL");
    ts.materialize();
    UpdateRequest update;
    for (int i = 1; i <=7; i++) {
      String strUpdateFile = "src/Updates/UnivSmall" + i + ".ru";
      File f = new File(strUpdateFile);
      if (!f.exists() || f.isDirectory())
        break;
      System.out.println(" i = " + i);
      ts.getDataset().begin(ReadWrite.WRITE);
      update = UpdateFactory.create(UtilFunctions.readFile(strUpdateFile));
      Stopwatch sw = new Stopwatch();
      sw.start();
      FaintHeartedSemantics test = new FaintHeartedSemantics(ts);
      UpdateRequest rewUpdate = test.rewriteSemMat2FaintHearted(update);
      ts.runUpdate(rewUpdate);
      sw.stop();
      System.out.println(sw.getTime() + "ms needed for executing the update");
      ts.getDataset().abort();
    }
  }
  
  /**
   * Collect String representations of all global variables
   */
  public static class VarCollector implements ElementVisitor {

    /**
     * Names are kept without the leading '?' and in their own case; Substitution upper-cases them
     * when it takes them as prohibited.
     */
    HashSet<String> vars = new HashSet<>();
    
    public Set<String> getVars() {
      return vars;
    }
    
    /**
     * Only variables in the expression are recorded; the BIND target itself is not.
     */
    @Override
    public void visit(ElementBind el) {
      for (Var v : el.getExpr().getVarsMentioned())
        vars.add(v.getVarName());
    }

    @Override
    public void visit(ElementDataset el) {
      el.getPatternElement().visit(this);
    }

    @Override
    public void visit(ElementFilter el) {
      for (Var v : el.getExpr().getVarsMentioned())
        vars.add(v.getVarName());
    }

    /**
     * Subjects and objects only, predicate variables are skipped; substring(1) cuts the '?'.
     */
    @Override
    public void visit(ElementTriplesBlock el) {
      Iterator<Triple> elts = el.patternElts();
      while (elts.hasNext()) {
        Triple t = elts.next();
        if (t.getSubject().isVariable())
          vars.add(t.getSubject().toString().substring(1));
        if (t.getObject().isVariable())
          vars.add(t.getObject().toString().substring(1));
      }
    }

    @Override
    public void visit(ElementPathBlock el) {
      Iterator<TriplePath> pathElts = el.patternElts();
      while (pathElts.hasNext()) {
        TriplePath tp = pathElts.next();
        if (tp.getSubject().isVariable())
          vars.add(tp.getSubject().toString().substring(1));
        if (tp.getObject().isVariable())
          vars.add(tp.getObject().toString().substring(1));
      }
    }

    @Override
    public void visit(ElementAssign el) {
      for (Var v : el.getExpr().getVarsMentioned())
        vars.add(v.getVarName());
    }

    @Override
    public void visit(ElementData el) {
      for (Var v : el.getVars())
        vars.add(v.getVarName());
    }

    @Override
    public void visit(ElementUnion el) {
      for (Element e : el.getElements())
        e.visit(this);
    }

    @Override
    public void visit(ElementOptional el) {
      el.getOptionalElement().visit(this);
    }

    @Override
    public void visit(ElementGroup el) {
      for (Element e : el.getElements())
        e.visit(this);
    }

    /**
     * Named graphs, EXISTS, NOT EXISTS and SERVICE add no names.
     */
    @Override
    public void visit(ElementNamedGraph el) {
    }

    @Override
    public void visit(ElementExists el) {
    }

    @Override
    public void visit(ElementNotExists el) {
    }

    @Override
    public void visit(ElementMinus el) {
      el.getMinusElement().visit(this);
    }

    @Override
    public void visit(ElementService el) {
    }

    /**
     * The subquery's whole pattern is walked, so its inner variables count as used too.
     */
    @Override
    public void visit(ElementSubQuery el) {
      el.getQuery().getQueryPattern().visit(this);
    }
    
  }
  
  /**
   * Substitute all variables names by unique names
   */
  public static class Substitution implements ElementVisitor, NodeTransform {

    /**
     * Result of the last visit; composite visits read it right after visiting each child, so it is
     * overwritten as the tree is walked.
     */
    Element output = null;
    /**
     * Maps an upper-cased original name to its image, while used holds upper-cased names freshVar
     * must avoid.
     */
    HashMap<String, String> freshNames = new HashMap<>();
    HashSet<String> used = new HashSet<>(); 
    
    /**
     * Upper-cases the base and appends the first free suffix in the order 1..9, 90..99, 990...:
     * the last digit is incremented, and a '9' gets a '0' appended instead. Example: used {X1, X2}
     * gives X3; with X1 to X9 used it gives X90. A suffix is always added, even if the bare name
     * is free.
     */
    public static String freshVar(Set<String> usedNames, String var) {
      var = var.toUpperCase();
      String suffix = "1";
      while (usedNames.contains(var + suffix)) {
        int lastChar = suffix.length() - 1;
        if (suffix.charAt(lastChar) == '9')
          suffix += '0';
        else { // increment the last char
          char ch = suffix.charAt(lastChar);
          suffix = suffix.substring(0, lastChar) + ++ch;
        }
      }
      return var+suffix;
    }

    public void addUsedVar(String var) {
      if (var != null)
        used.add(var.toUpperCase());
    }
    
    public boolean hasSub(String var) {
      return freshNames.containsKey(var.toUpperCase());
    }
      
    public String getSub(String var) {
      return getSub(var, true);
    }
    
    /**
     * Lookup ignores case; with create, an unknown name gets a fresh image recorded in the map and
     * as used, so later calls return the same name. Without create the upper-cased input is
     * returned.
     */
    public String getSub(String var, boolean create) {
      var = var.toUpperCase();
      if (freshNames.containsKey(var))
        return freshNames.get(var);
      if (create) {
        String fresh = freshVar(used, var);
        freshNames.put(var, fresh);
        addUsedVar(fresh);
        return fresh;
      }
      return var;
    }
    
    public Set<String> getUsedVars() {
      return used;
    }
    
    public final void setSub(String var, String varImage) {
      Map<String, String> sub = new HashMap<>();
      sub.put(var, varImage);
      setSub(sub);
    }
    
    /**
     * A null or empty image is replaced by a fresh name; the image is marked used but stored in
     * its own case, while the key is upper-cased.
     */
    public final void setSub(Map<String, String> sub) {
      for (String key : sub.keySet()) {
        String val = sub.get(key);
        if (val == null || val.isEmpty())
          val = freshVar(used, key);
        used.add(val.toUpperCase());
        freshNames.put(key.toUpperCase(), val);
      }
    }
    
    /**
     * Subject, predicate and object variables are renamed through getSub, making images as needed;
     * constants pass through.
     */
    public Triple subTriple(Triple t) {
      Node s= t.getSubject(), p = t.getPredicate(), o = t.getObject();
      if (s.isVariable())
        s = NodeFactory.createVariable(getSub(s.toString().substring(1)));
      if (p.isVariable())
        p = NodeFactory.createVariable(getSub(p.toString().substring(1)));
      if (o.isVariable())
        o = NodeFactory.createVariable(getSub(o.toString().substring(1)));
      return Triple.create(s, p, o);
    }
    
    /**
     * Prohibited names are upper-cased and copied into used, so the caller's collection is not
     * changed by later additions.
     */
    public Substitution(Collection<String> prohibitedNames) {
      for (String s : prohibitedNames)
        used.add(s.toUpperCase());
    }
    
    public Substitution(Collection<String> prohibitedNames, String var, String varImage) {
      this(prohibitedNames);
      setSub(var, varImage);
    }
    
    public Substitution(Collection<String> prohibitedNames, Map<String, String> sub) {
      this(prohibitedNames);
      setSub(sub);
    }
    
    @Override
    public void visit(ElementBind el) {
      // The BIND target gets its image too, and the expression is renamed through convert.
      output = new ElementBind(Var.alloc(getSub(el.getVar().getVarName(), true)), el.getExpr().applyNodeTransform(this));
    }

    @Override
    public void visit(ElementDataset el) {
    }

    @Override
    public void visit(ElementFilter el) {
      output = new ElementFilter(el.getExpr().applyNodeTransform(this));
    }

    @Override
    public void visit(ElementTriplesBlock el) {
      ElementTriplesBlock newBlock = new ElementTriplesBlock();
      Iterator<Triple> elts = el.patternElts();
      while (elts.hasNext())
        newBlock.addTriple(subTriple(elts.next()));
      output = newBlock;
    }

    @Override
    public void visit(ElementPathBlock el) {
      ElementPathBlock newBlock = new ElementPathBlock();
      Iterator<TriplePath> pathElts = el.patternElts();
      while (pathElts.hasNext()) {
        TriplePath tp = pathElts.next();
        // Plain triples go through subTriple; a property path keeps its path and only its ends are
        // converted.
        newBlock.addTriple(tp.isTriple() ? new TriplePath(subTriple(tp.asTriple())) : new TriplePath(convert(tp.getSubject()), tp.getPath(), convert(tp.getObject())));
      }
      output = newBlock;
    }

    @Override
    public void visit(ElementAssign el) {
      output = new ElementAssign(Var.alloc(getSub(el.getVar().getVarName(), true)), el.getExpr().applyNodeTransform(this));
    }

    @Override
    public void visit(ElementData el) {
      output = copy(el, this);
    }

    /** A copy of the VALUES block with its variables and rows renamed by t. */
    static ElementData copy(ElementData el, NodeTransform t) {
      ElementData data = new ElementData();
      for (Var v : el.getVars())
        data.add((Var) t.convert(v));
      for (Binding b : el.getRows())
        data.add(NodeTransformLib.transform(b, t));
      return data;
    }

    @Override
    public void visit(ElementUnion el) {
      ElementUnion newUnion = new ElementUnion();
      // Each child's output is taken right after its visit, before the next child overwrites it.
      for (Element elt : el.getElements()) {
        elt.visit(this);
        newUnion.addElement(output);
      }
      output = newUnion;
    }

    @Override
    public void visit(ElementOptional el) {
      Element optionalPart = el.getOptionalElement();
      optionalPart.visit(this);
      output = new ElementOptional(output);
    }

    @Override
    public void visit(ElementGroup el) {
      List<Element> elts = el.getElements();
      ElementGroup gr = new ElementGroup();
      for (Element elt : elts) {
        elt.visit(this);
        gr.addElement(output);
      }
      output = gr;
    }

    @Override
    public void visit(ElementNamedGraph el) {
      Element elt = el.getElement();
      elt.visit(this);
      // The graph name node is converted too, so a variable graph name is renamed with the rest.
      output = new ElementNamedGraph(convert(el.getGraphNameNode()), output);
    }

    @Override
    public void visit(ElementExists el) {
      Element elt = el.getElement();
      elt.visit(this);
      output = new ElementExists(output);
    }

    @Override
    public void visit(ElementNotExists el) {
      Element elt = el.getElement();
      elt.visit(this);
      output = new ElementNotExists(output);
    }

    @Override
    public void visit(ElementMinus el) {
      Element elt = el.getMinusElement();
      elt.visit(this);
      output = new ElementMinus(output);
    }

    @Override
    public void visit(ElementService el) {
      Element elt = el.getElement();
      elt.visit(this);
      // The service URI is kept; only the inner pattern is renamed.
      output = new ElementService(el.getServiceNode().getURI(), output);
    }

    @Override
    public void visit(ElementSubQuery el) {
      // Renamed through its algebra, so the projection and the modifiers take the new names too.
      output = new ElementSubQuery(OpAsQuery.asQuery(NodeTransformLib.transform(this, Algebra.compile(el.getQuery()))));
    }

    /**
     * Used for expressions, path ends and graph names: variables get an image, created if needed,
     * and other nodes are returned as they are.
     */
    @Override
    public Node convert(Node node) {
      if (node.isVariable()) {
        return Var.alloc(getSub(node.getName()));
      }
      return node;
    }
    
  }
  
  /**
   * Drops the first and last character of the single-triple BasicPattern's text; callers place the
   * result inside braces in the generated query.
   */
  public static String print(Triple t) {
    String bgp = BasicPattern.wrap(Collections.singletonList(t)).toString();
    return bgp.substring(1, bgp.length() - 1);
  }
}
