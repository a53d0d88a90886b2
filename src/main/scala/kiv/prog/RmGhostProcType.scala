package kiv.prog

import kiv.expr._
import kiv.printer.Prettyprint
import kiv.util.Primitive._
import kiv.util.Typeerror

/**
 *
 * Description:
 * Auxiliary class for rmGhost.
 * RmGhostProcType stores for each procedure if it
 * - must be ghost (all var and out parameters are ghost)
 * - cannot be ghost (no parameter is ghost)
 * - a new non-ghost version can be generated (otherwise)
 *
 * In the last case, the new procedure gets the original name with a prefix and suffix,
 * and the value, var and out parameters without the ghost variables.
 *
 */

sealed abstract class RmGhostProcType {
  /**
   * Returns the program that replaces originalCall once ghost code is removed, or throws Typeerror
   * when the call mixes ghost and non-ghost data in a way this kind forbids.
   */
  def mkRmGhostCall(originalCall: Call, ghostvars: List[Xov]): Prog
}

case object PureGhostProc extends RmGhostProcType {
  /**
   * Auxiliary method for rmGhost.
   * Create a new call to remove the ghost from originalCall.
   *
   * Returns skip, since originalCall is a pure ghost call.
   * Also checks that the call assigns only ghost variables.
   */
  def mkRmGhostCall(originalCall: Call, ghostvars: List[Xov]): Prog = {
    val Call(originalProc, apl@Apl(origavals, origavars, origaouts)) = originalCall
    // Only var and out arguments are assigned, so only they are checked, each reduced to its top
    // variable; value arguments may mention non-ghost variables and are dropped along with the
    // call.
    val asgvars = (origavars ++ origaouts) map (_.top_fctvar)
    val nonghostvars = detdifference_eq(asgvars, ghostvars)
    if (nonghostvars.nonEmpty)
      throw Typeerror(Prettyprint.xformat("rmGhost: Ghost call ~A assigns to non-ghostvariables ~{~A~^, ~}.", originalCall, nonghostvars))
    else Skip
  }
}

case object PureNonGhostProc extends RmGhostProcType{
  /**
   * Auxiliary method for rmGhost.
   * Create a new call to remove the ghost from originalCall.
   *
   * Returns originalCall, since originalCall is a pure nonghost call.
   * Also checks that the call does not access any ghost variable.
   */
  def mkRmGhostCall(originalCall: Call, ghostvars: List[Xov]):Prog = {
    val Call(originalProc, apl@Apl(origavals, origavars, origaouts)) = originalCall
    // Unlike the pure ghost case, value arguments count too, with every variable in them, because
    // the call is kept unchanged and reads all of them.
    val accessedVars = (origavals ++ origavars ++ origaouts) flatMap (_.vars)
    val ghostAccessedVars = detintersection_eq(accessedVars, ghostvars)
    if (ghostAccessedVars.nonEmpty)
      throw Typeerror(Prettyprint.xformat("rmGhost: Pure nonghost call ~A accesses to ghostvariables ~{~A~^, ~}.", originalCall, ghostAccessedVars))
    else originalCall
  }
}

case class GhostRemovableProc(reducedProc:Proc, originalFpl:Fpl, reducedFpl:Fpl) extends RmGhostProcType{
  /**
   * Auxiliary method for rmGhost.
   * Create a new call to remove the ghost from originalCall.
   *
   * Returns a call to reducedProc with the arguments for ghost parameters removed.
   * Also checks that the remaining arguments do not involve ghost variables.
   */
  def mkRmGhostCall(originalCall: Call, ghostvars: List[Xov]):Prog = {
    val Call(originalProc, originalApl) = originalCall
    val reducedApl = rmGhostApl(originalApl)
    // The list reduced by position must fit the signature built from reducedFpl; a mismatch means
    // originalFpl does not describe the called procedure.
    if(reducedApl.procargtypes != reducedProc.procargtypes)
      throw Typeerror(Prettyprint.xformat("Internal error in mkRmGhostCall. Reduced proc ~A has different argument types than reduced parameter list ~A", reducedProc, reducedApl))
    // Only arguments that remain are checked; arguments for ghost parameters were already dropped
    // and may use ghost variables.
    val illegalps = reducedApl.allparams.filterNot(param => disjoint_eq(param.vars, ghostvars))
    if (illegalps.nonEmpty)
      throw Typeerror(Prettyprint.xformat("GhostRemovableProc.mkRmGhostCall: Call ~A uses expressions ~{~A~^, ~} involving ghost variables for non-ghost parameters", originalCall, illegalps))
    Call(reducedProc, reducedApl)
  }

  /* Remove the ghost parameters from an Apl (according to originalFpl and reducedFpl) */
  def rmGhostApl(apl: Apl):Apl = {
    val Fpl(origfvals, origfvars, origfouts) = originalFpl
    val Fpl(reducedfvals, reducedfvars, reducedfouts) = reducedFpl
    val Apl(avals, avars, aouts) = apl
    // Parameter i is paired with argument i by position. Example: origfvals (a, g, b), avals (x,
    // y, z), reducedfvals (a, b) give (x, z). zip stops at the shorter list.
    val reducedavals = snds( (origfvals zip avals).filter({case (fval, aval) => reducedfvals.contains(fval) }) )
    val reducedavars = snds( (origfvars zip avars).filter({case (fvar, avar) => reducedfvars.contains(fvar) }) )
    val reducedaouts = snds( (origfouts zip aouts).filter({case (fout, aout) => reducedfouts.contains(fout) }) )
    Apl(reducedavals, reducedavars, reducedaouts)
  }

}
