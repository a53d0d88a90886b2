package kiv.tl

import kiv.expr.{Expr, FormulaFct, Xov}
import kiv.mvmatch.PatVl
import kiv.parser.Parse
import kiv.signature.GlobalSig
import kiv.util.Basicfuns.fail
import kiv.tl.OperatorFct.primr_pmlem

/**
 * Simplifications of the first-order quantifiers in temporal formulas.
 */
object FolSimp {

  // An existential quantifier over no variables is its body.
  private val parsedvalue_ex_nil = Parse.parse_patexpr("(ex $vl. $Phi) <-> $Phi")
  val fol_ex_nil0: Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    primr_pmlem("ex nil", parsedvalue_ex_nil, Param.mksparam_tst[List[Xov]](GlobalSig.vlmv: PatVl, _.isEmpty))
  val fol_ex_nil: Tlrule[Tlseq, Tlseq] = Genrule.primrule_to_rule(fol_ex_nil0)
  def fol_ex_nil_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(fol_ex_nil0)(state)

  /**
   * The defining equations x = t of tau for static variables x of vl, where t has no variable of
   * vl: the first equation for each such x.
   */
  def fol_defining_eqs(vl: List[Xov], tau: Expr): List[(Xov, Expr, Expr)] =
    tau.split_conjunction.foldLeft(List[(Xov, Expr, Expr)]())((defs, eq) => {
      val candidates =
        if (eq.eqp) List((eq.term1, eq.term2), (eq.term2, eq.term1)) else Nil
      candidates.collectFirst {
        case (x: Xov, t) if vl.contains(x) && !x.flexiblep && !defs.exists(_._1 == x) &&
                            t.free.forall(y => !vl.contains(y)) => (x, t, eq)
      } match {
        case Some(d) => defs :+ d
        case None => defs
      }
    })

  /**
   * Splits ex vl. tau ... into all vl1. tau1 -> ex vl2. tau2 ...: vl1 are the variables that tau
   * defines by equations (tau1), vl2 the others with the rest of tau (tau2). Fails where tau
   * defines no variable.
   */
  def fol_ex_inst_tst(in: (List[Xov], Expr)): () => ((List[Xov], Expr), (List[Xov], Expr)) = {
    val (vl, tau) = in
    val defs = fol_defining_eqs(vl, tau)
    if (defs.isEmpty) fail
    () => {
      val vl1 = defs.map(_._1)
      val eqs = defs.map(_._3)
      val tau1 = FormulaFct.mk_t_f_conjunction(eqs)
      val tau2 = FormulaFct.mk_t_f_conjunction(tau.split_conjunction.filterNot(eqs.contains(_)))
      ((vl1, tau1), (vl.filterNot(vl1.contains(_)), tau2))
    }
  }
}
