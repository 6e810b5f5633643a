/*
 * Reads one SPARQL update from a file, grounds it against the SPARQL endpoint when its WHERE
 * pattern holds variables, then converts it into wiki edits and prints each one.
 */
package org.cyrelor.extraction

import scala.collection.mutable.ArrayBuffer
import com.hp.hpl.jena.update._
import com.hp.hpl.jena.sparql.modify.request.UpdateModify
import at.tuwien.dbai.rewriter.UtilFunctions;

object TestResolveMappings {

  def main(args: Array[String]) : Unit = {

    val resolver = new ResolveMappings()
    val update : UpdateRequest = UpdateFactory.create(UtilFunctions.readFile("./data/updates/dbpedia03.ru"))
    val updateMod = update.getOperations().get(0).asInstanceOf[UpdateModify]
    var atomicUpdate : UpdateRequest = update
    // A "?" anywhere in the WHERE text is taken as a variable; otherwise the update is resolved
    // exactly as read.
    if (updateMod.getWherePattern().toString().contains("?"))
      atomicUpdate = resolver.instantiateGeneralUpdate(update)

    val ans : ArrayBuffer[WikiDML] = resolver.resolveAtomicUpdate(atomicUpdate)
    for (i <- 0 to ans.length - 1)
      println(ans(i).toString())
  }
}
