package kiv.dataasm

import kiv.expr.{Expr, PExpr, Xov}
import kiv.parser.Machine
import kiv.prog.{Apl, Call, Proc, Procdecl}
import kiv.spec.DataASMSpec7

/**
 * The calls of a data ASM's procedures: decls are the declarations known, procs the procedures
 * of the machine itself; the state (fullstate and the thread identifier) that a call passes on
 * belongs to the callee's side, the other parameters to the caller's.
 */
class Calls(val decls: List[Procdecl], val procs: List[Proc], val threadid: Option[Xov],
            val fullstate: List[Xov], val submachines: List[Machine]) {

  private def isState(e: PExpr): Boolean = e match {
    case x: Xov => fullstate.contains(x) || threadid.contains(x)
    case _ => false
  }

  /** The parameters of the call without and with the state that it passes on. */
  def splitParameters(call: Call): (Apl, Apl) = {
    val apl = call.apl
    val (stateval, callerval) = apl.avalueparams.partition(isState)
    val (statevar, callervar) = apl.avarparams.partition(isState)
    val (stateout, callerout) = apl.aoutparams.partition(isState)
    (Apl(callerval, callervar, callerout), Apl(stateval, statevar, stateout))
  }

  /** Whether proc is a procedure of the machine itself. */
  def isCallInsideMachine(proc: Proc): Boolean = procs.contains(proc)

  /** Whether proc belongs neither to the machine nor to one of its submachines. */
  def isCallOutsideMachines(proc: Proc): Boolean =
    !isCallInsideMachine(proc) && !submachines.exists(m => m.procedures.contains(proc) || m.decllist.exists(_.declprocdecl.proc == proc))
}

object Calls {
  def apply(dataasm: DataASMSpec7): Calls =
    new Calls(dataasm.decllist.map(_.declprocdecl), dataasm.procedures, dataasm.threadid,
              dataasm.globalFullState, dataasm.submachines)
}
