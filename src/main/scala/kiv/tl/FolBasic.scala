package kiv.tl

import kiv.expr.{Expr, ExprConstrs, Exprfuns, FormulaFct, Xov}
import kiv.mvmatch.{Mv, PatPair}
import kiv.parser.Parse
import kiv.signature.GlobalSig
import kiv.util.Basicfuns.fail
import kiv.util.{Hashval, Primitive}
import kiv.tl.OperatorFct.{primr_mlem, primr_pmlem}

/**
 * The first-order quantifiers in temporal formulas: descending into their bodies, distributing
 * them over the parts of the normal form, and instantiating variables that equations define.
 */
object FolBasic {

  /* descending into the body of a quantifier */

  /**
   * The body of all vl. phi (of all vl. tau -> phi, the consequent, with tau added to the
   * environment) or of ex vl. phi; the environment keeps what does not mention vl. The up step
   * puts the new body back under the quantifier.
   */
  def fol_quant_lem0(allp: Boolean): Primstrategy[Tlseq, Tlseq] =
    Primstrategy[Tlseq, Tlseq](if (allp) Hashval.hashval_all else Hashval.hashval_ex,
      state => {
        val Tlseq(env, phi) = state.st_obj
        if (!(if (allp) phi.allp else phi.exp)) fail
        val vl = phi.vl
        val subenv0 = FormulaFct.mk_t_f_conjunction(env.split_conjunction.filter(psi => Primitive.disjoint_eq(psi.free, vl)))
        val (subenv, body) =
          if (allp && phi.fma.impp) (StrategyFct.mk_t_con(subenv0, phi.fma.fma1), phi.fma.fma2)
          else (subenv0, phi.fma)
        (state.setSt_obj(Tlseq(subenv, body)), Mv.newMVMatch())
      },
      (oldstate, mt, substate) => {
        val Tlseq(env, phi) = oldstate.st_obj
        val newbody = substate.st_obj.tlseq_expr
        val newphi =
          if (allp && phi.fma.impp) ExprConstrs.mkall(phi.vl, Exprfuns.mkimp(phi.fma.fma1, newbody))
          else if (allp) ExprConstrs.mkall(phi.vl, newbody)
          else ExprConstrs.mkex(phi.vl, newbody)
        substate.setSt_obj(Tlseq(env, newphi))
      })

  val fol_all_lem0: Primstrategy[Tlseq, Tlseq] = fol_quant_lem0(true)
  val fol_ex_lem0: Primstrategy[Tlseq, Tlseq] = fol_quant_lem0(false)

  val fol_all_lem: Strategy[Tlseq, Tlseq] = StrategyFct.prims_to_s(Hashval.hashval_all, fol_all_lem0)
  def fol_all_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.prims_apply(fol_all_lem0, ruf)

  val fol_ex_lem: Strategy[Tlseq, Tlseq] = StrategyFct.prims_to_s(Hashval.hashval_ex, fol_ex_lem0)
  // the body is operand 1 of the quantifier (0 is its variable list)
  val fol_ex_ctxtlem: Strategy[Tlseq, Tlseq] = StrategyFct.s_path_prefix(List(1), fol_ex_lem)

  /* distributing */

  private val parsedvalue_ex_dis = Parse.parse_patexpr("(ex $vl. $Phi1 or $Phi2) <-> (ex $vl. $Phi1) or (ex $vl. $Phi2)")
  val fol_ex_dis0: Primtlrule[Tlseq, Tlseq, Param.LTLMT] = primr_mlem("ex dis", parsedvalue_ex_dis)
  val fol_ex_dis: Tlrule[Tlseq, Tlseq] = Genrule.primrule_to_rule(fol_ex_dis0)
  def fol_ex_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(fol_ex_dis0)(state)

  /**
   * In the last state: only the variables of vl that tau0 uses stay quantified; where it uses none,
   * the quantifier goes (the pattern's ex with no variables is its body).
   */
  def fol_exx_lst_app(state: Tlstate[(List[Xov], Expr)]): Tlstate[(List[Xov], Expr)] = {
    val (vl, tau0) = state.st_obj
    val free = tau0.free
    state.setSt_obj((vl.filter(free.contains(_)), tau0))
  }

  /**
   * For a step: the variables of vl that only tau uses (vl0) are quantified in the step, those
   * that only phi uses (vl1) after it, and the others (vl2) around both. Fails where the blocked
   * part uses a variable of vl0 or vl1.
   */
  def fol_exx_stp_tst(state: Tlstate[(List[Xov], (Expr, Expr))]): () => Tlstate[(List[Xov], ((List[Xov], Expr), (List[Xov], Expr)))] = {
    val (vl, (tau, phi)) = state.st_obj
    val taufree = tau.free
    val phifree = phi.free
    val vl0 = vl.filter(x => taufree.contains(x) && !phifree.contains(x))
    val vl1 = vl.filter(x => phifree.contains(x) && !taufree.contains(x))
    val vl2 = vl.filter(x => !vl0.contains(x) && !vl1.contains(x))
    if (vl0.isEmpty && vl1.isEmpty) fail
    () => state.setSt_obj((vl2, ((vl0, tau), (vl1, GlobalSig.true_op))))
  }

  /* instantiating */

  /**
   * all vl. tau -> phi where tau defines static variables x of vl by equations x = t: the
   * equations go, t replaces x.
   */
  def fol_all_inst_app(in: (List[Xov], Expr)): (List[Xov], Expr) = {
    val (vl, phi) = in
    if (!phi.impp) fail
    val defs = FolSimp.fol_defining_eqs(vl, phi.fma1)
    if (defs.isEmpty) fail
    val xs = defs.map(_._1)
    val eqs = defs.map(_._3)
    val rest = FormulaFct.mk_t_f_conjunction(phi.fma1.split_conjunction.filterNot(eqs.contains(_)))
    val newphi = FormulaFct.mk_t_f_imp(rest, phi.fma2).subst(xs, defs.map(_._2), false, false)
    (vl.filterNot(xs.contains(_)), newphi)
  }

  private val parsedvalue_all_inst = Parse.parse_patexpr("(all $vl. $Phi) <-> all $vl0. $Phi0")
  val fol_all_inst0: Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    primr_pmlem("all inst", parsedvalue_all_inst,
      Param.mksparam_app[(List[Xov], Expr), (List[Xov], Expr)](
        PatPair(GlobalSig.vlmv, GlobalSig.bigphimv), PatPair(GlobalSig.vl0mv, GlobalSig.bigphi0mv), fol_all_inst_app))
  val fol_all_inst: Tlrule[Tlseq, Tlseq] = Genrule.primrule_to_rule(fol_all_inst0)
}
