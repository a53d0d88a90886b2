/*
 * Classifies a procedure declaration for ghost removal by comparing its formal parameters with the
 * ghost variable list. A procedure whose var and out parameters are all ghost becomes
 * PureGhostProc. One with no ghost parameter at all becomes PureNonGhostProc. Any other procedure
 * becomes a GhostRemovableProc holding a reduced procedure, whose signature comes from the
 * parameter list with ghost variables removed and which may be registered in the global signature.
 * These classifications are the values that rmGhost and okGhost look up in their per-procedure
 * map.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.Prettyprint
import kiv.signature.GlobalSig
import kiv.util.Primitive._
import kiv.util.Typeerror

object RMGhost {

  /**
   * Auxiliary method for rmGhost.
   *
   * Determines in which way the ghost code of the procedure declared in procdecl is removable.
   * The name of a reduced procedure is built from redprocnameprefix, the original name and redprocnamesuffix.
   *
   */
  def calculateRmGhostProcType(procdecl: Procdecl, ghostvars: List[Xov],
                               redprocnameprefix: String = "_", redprocnamesuffix: String = "",
                               addToGlobalSigp: Boolean = false):RmGhostProcType = {
    val Procdecl(proc, fpl, _) = procdecl
    // The pure-ghost test runs first and ignores value parameters, so a procedure with only value
    // parameters x, y (none of them ghost) is classified PureGhostProc, not PureNonGhostProc.
    if (isPureGhostProc(fpl, ghostvars)) PureGhostProc
    else if (isPureNonGhostProc(fpl, ghostvars)) PureNonGhostProc
    else{
      val nonghostFpl = rmGhostFromFpl(fpl, ghostvars)
      val (nonghostvaltys, nonghostvartys, nonghostouttys) = nonghostFpl.procargtypes
      val nonghostProcType = ProcType(nonghostvaltys, nonghostvartys, nonghostouttys, proc.resulttype)
      // With the default prefix "_" and suffix "", a procedure f gets the reduced name _f; the
      // result type and determp flag are carried over unchanged.
      val nonghostProcsym = Symbol(redprocnameprefix + proc.procsym.name + redprocnamesuffix)
      val nonghostProc = if(addToGlobalSigp){
        val nonghostProcOpt = GlobalSig.add_current_entry(Proc(nonghostProcsym, nonghostProcType,  proc.determp))
        // add_current_entry returns an Option; an empty result means the new procedure could not
        // be entered into the global signature, and it is turned into a Typeerror.
        if (nonghostProcOpt.isEmpty)
          throw Typeerror(Prettyprint.xformat("calculateRmGhostProcType: Could not define procedure with name ~A (It was not possible to add the new procedure to the global signature).",  nonghostProcsym))
        nonghostProcOpt.get
      }else Proc(nonghostProcsym, nonghostProcType,  proc.determp)
      // Both the original and the reduced parameter lists are kept so that calls can later be cut
      // down argument by argument.
      GhostRemovableProc(nonghostProc, fpl, nonghostFpl)
    }
  }

  def isPureGhostProc(fpl: Fpl, ghostvars: List[Xov]) = {
    subsetp_eq(fpl.fvarparams, ghostvars) && subsetp_eq(fpl.foutparams, ghostvars)
  }

  def isPureNonGhostProc(fpl: Fpl, ghostvars: List[Xov]) = {
    disjoint_eq(fpl.fvalueparams, ghostvars) && disjoint_eq(fpl.fvarparams, ghostvars) && disjoint_eq(fpl.foutparams, ghostvars)
  }

  /* Auxiliary method
  *  Remove ghostvars from the given Fpl.*/
  private def rmGhostFromFpl(fpl:Fpl, ghostvars: List[Xov]):Fpl = {
    // Each of the three parameter groups loses its ghost members independently; the reduced lists
    // drive both the new ProcType and the argument filtering in GhostRemovableProc.
    Fpl(detdifference_eq(fpl.fvalueparams, ghostvars), detdifference_eq(fpl.fvarparams, ghostvars), detdifference_eq(fpl.foutparams, ghostvars))
  }

}
