package kiv.tl

import kiv.expr.{Expr, ExprConstrs, Exprfuns, Laststep, Xov}
import kiv.kivstate.Devinfo
import kiv.prog.{Abort, Anydeclaration, Call, If, Prog, ProgConstrs, ProgFct}
import kiv.signature.DefNewSig
import kiv.util.Basicfuns.fail
import kiv.util.Primitive

/**
 * Functions that build temporal-logic formulas.
 */
object TLFct {

  /** The variables of vl keep their values in the step: x' = x for each of them. */
  object Primedeqs {
    def apply(vl: List[Xov]): Expr = Param.mkprimedeqs(vl)
  }

  /** psi where the current state is not the last one. */
  def mk_not_last_imp(psi: Expr): Expr = Exprfuns.mkimp(Exprfuns.mkneg(Laststep), psi)

  def mk_t_f_alw(phi: Expr): Expr =
    if (phi.truep || phi.falsep) phi else ExprConstrs.mkalw(phi)

  def mk_t_f_ev(phi: Expr): Expr =
    if (phi.truep || phi.falsep) phi else ExprConstrs.mkev(phi)

  /* calls */

  /**
   * The declaration of the call that phi runs first, with the variables its reference (ys) and
   * output (zs) arguments are. phi is a temporal program formula (where tlp) or a dl box or
   * diamond (where dlp); where flexvarsp, those arguments must be flexible variables of phi's
   * variable list. Fails for any other formula.
   */
  def test_callable(phi: Expr, devinfo: Devinfo, tlp: Boolean, dlp: Boolean, flexvarsp: Boolean): (Anydeclaration, List[Xov], List[Xov]) = {
    if (!((tlp && phi.tlprogfmap) || (dlp && phi.WPFmap))) fail
    val call = phi.leading_stm_phi match {
      case c: Call => c
      case _ => fail
    }
    val decl = ProgFct.get_procdecl_for_name_h(devinfo.devinfounit.specdecls, call.proc)
    val refouts = call.apl.avarparams ::: call.apl.aoutparams
    if (!refouts.forall(_.xovp)) fail
    val ys = call.apl.avarparams.map(_.asInstanceOf[Xov])
    val zs = call.apl.aoutparams.map(_.asInstanceOf[Xov])
    if (flexvarsp && !(ys ::: zs).forall(x => x.flexiblep && phi.tlprogfmap && phi.vl.contains(x))) fail
    (decl, ys, zs)
  }

  /**
   * phi with its leading call replaced by the body of the procedure: the value parameters become
   * new local variables (let*) initialised to the arguments, the reference and output parameters
   * are the argument variables topys and topzs, the other variables of the declaration are renamed
   * apart from the sequent, and a precondition guards the body (abort outside it). Where
   * removeassertionsp, the assertions that do not concern this proof are removed from the body.
   */
  def compute_call_result(phi: Expr, pdecl: Anydeclaration, specname: String, lemname: String,
                          topys: List[Xov], topzs: List[Xov], seqvars: List[Xov], seqallvars: List[Xov],
                          removeassertionsp: Boolean, leftp: Boolean): Expr = {
    val call = phi.leading_stm_phi.asInstanceOf[Call]
    val decl0 = pdecl.declprocdecl
    val fpl = decl0.fpl
    val (xs, ys, zs) = (fpl.fvalueparams, fpl.fvarparams, fpl.foutparams)
    val formals = xs ::: ys ::: zs
    val goalvars = Primitive.detunion_eq(seqallvars, Primitive.detunion_eq(phi.allvars, topys ::: topzs))
    val clashing = decl0.prog.allvars.filter(x => !formals.contains(x) && goalvars.contains(x))
    val forbs = Primitive.detunion_eq(goalvars, Primitive.detunion_eq(decl0.prog.allvars, formals))
    val newxs = DefNewSig.new_xov_list(xs, seqvars, forbs, true)
    val newclashing = DefNewSig.new_xov_list(clashing, seqvars, newxs ::: forbs, true)
    val oldvars = xs ::: clashing ::: ys ::: zs
    val newvars = newxs ::: newclashing ::: topys ::: topzs
    val decl = decl0.apply_varren(oldvars, newvars)
    val body0 = decl.prog match {
      case p: Prog if removeassertionsp => p.removeIrrelevantAssertions(specname, lemname, decl.proc)
      case p => p
    }
    val pre = pdecl.pre
    val body = if (pre.truep) body0 else If(pre.replace(oldvars, newvars, false), body0, Abort)
    val newstm =
      if (xs.isEmpty) body
      else ProgConstrs.mkitllet(newxs, call.apl.avalueparams, Nil, body)
    phi.repl_leading_stm_phi(Some(newstm), true)
  }
}
