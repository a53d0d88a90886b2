/*
 * Collects, once each and in the order first seen, the procedures, procedure symbols and calls
 * that a program traversal reports. Callers clear the buffers, run the traversal, and then read
 * the buffers back as lists.
 */
package kiv.prog

import kiv.util._

/**
 * Collects the procedures, procedure symbols and calls found while
 * traversing a program.
 */
object Calledprocs {



   private val cprocsyms = new KIVDynamicVariable(new collection.mutable.ListBuffer[Symbol])

   private val cprocs = new KIVDynamicVariable(new collection.mutable.ListBuffer[Proc])

   private val ccalls = new KIVDynamicVariable(new collection.mutable.ListBuffer[Call])

   /**
    * Clears only procedures and symbols. The call buffer is cleared separately by resetcalls.
    */
   def reset() {
    cprocs.value.clear
    cprocsyms.value.clear
  }

  def resetcalls() {ccalls.value.clear}

  def addproc(proc : Proc) {
    // contains compares by equality, so a value added twice is kept once, at its first position.
    if (cprocs.value.contains(proc)) return
      cprocs.value += proc
  }

  def addcall(call : Call) {
    if (ccalls.value.contains(call)) return
    ccalls.value += call
  }


  def addprocsym(procsym : Symbol) {
    if (cprocsyms.value.contains(procsym)) return
      cprocsyms.value += procsym
   }



  def getcalled : (List[Proc], List[Symbol]) = (cprocs.value.toList, cprocsyms.value.toList)
  def getcalls : List[Call] = ccalls.value.toList

}
