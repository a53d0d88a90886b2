/*
 * Models a procedure by its symbol, its parameter and result types and a determinism flag.
 * toFunctions turns the procedure's outputs into ops and registers each of them through
 * GlobalSig.add_cached_entry, while prep hands the procedure to the printer environment.
 */
package kiv.prog

import kiv.expr.{Op, Type}
import kiv.latex.LatexSpecificationProc
import kiv.printer.Prepenv
import kiv.signature.{CurrentsigProc, GlobalSig, OpOrProc}
import kiv.spec.ApplyMorphismProc
import kiv.util.KivType

case class Proc(procsym: Symbol, proctype: ProcType, determp: Boolean)
                    extends KivType
                    with OpOrProc with LatexSpecificationProc
                    with kiv.spec.ApplyMappingProc with ApplyMorphismProc
                    with CurrentsigProc {

  def resulttype = proctype.resulttype

  def allargumenttypes = proctype.mvalueparams:::proctype.mvarparams:::proctype.moutparams

  def procargtypes = (proctype.mvalueparams, proctype.mvarparams, proctype.moutparams)

  def entrysym = procsym
  
  // one function per result (var params, out params and a non-unit result type)
  def toFunctions : List[Op] = {
    val procname = procsym.name
    val argtys = proctype.mvalueparams:::proctype.mvarparams
    // Var params are both inputs and outputs, so they appear in argtys and in restys: value int,
    // var bool and out nat with a unit result give argtys [int, bool] and restys [bool, nat],
    // hence f0_ and f1_ ops.
    val restys = proctype.mvarparams:::proctype.moutparams:::(if(proctype.resulttype == GlobalSig.unit_type) Nil else List(proctype.resulttype))
    // A single result is named f_<name> with no index, while no results at all (no var or out
    // params and a unit result) make the map yield Nil.
    if(restys.length == 1)
      List(GlobalSig.add_cached_entry(new Op(Symbol("f_" + procname), Type.mkfuntype(argtys, restys.head), 0, None)))
    else restys.zipWithIndex.map({case (resty, n) => GlobalSig.add_cached_entry(new Op(Symbol("f" + n + "_" + procname), Type.mkfuntype(argtys, resty), 0, None))})
    
  }
  
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_proc(container, pos, this)

}
