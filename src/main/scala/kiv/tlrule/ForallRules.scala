/*
 * Defines proof rules for temporal formulas whose leading statement is a forall statement: "exit"
 * and "unwind", each for the left and the right side of a sequent. Each test function checks the
 * selected formula with tl_forall_pred through a generic generator. Each exit rule function picks
 * a modify function according to GlobalOptions.tlwithdefinedness, either the plain one or the
 * deltaEpsilon one, and hands it to a generic rule generator. Unwind first gets instance terms for
 * the forall variables, either from the rule argument or from a dialog with matched candidates,
 * then builds one premise per expression the modify function returns. The update functions
 * delegate to generic_update_fun, and a last predicate checks whether a leading forall calls a
 * procedure that has rg lemmas.
 */
package kiv.tlrule

import kiv.communication.SubstlistValidator
import kiv.expr._
import kiv.gui.DialogFct
import kiv.instantiation.Substlist
import kiv.kivstate.Devinfo
import kiv.signature._
import kiv.prog._
import kiv.proof._
import kiv.util._
import kiv.rule._
import ProgConstrs._
import kiv.expr.ExprConstrs._
import FormulaPattern._
import FormulaFct._
import Quants._
import kiv.printer.Prettyprint.lformat
import Primitive._
import Basicfuns.{orl, fail}
import RGLemma._
import RuleGenerator._
import Exprfuns._

/**
 * Rules for a leading forall statement in temporal formulas (exit and unwind).
 * Unwinding works both for rgbox and rgdia formulas.
 */
object ForallRules {

  /**
   * Holds when the leading statement of phi satisfies forallp for Some(true) or for Some(false);
   * if getting that statement fails, orl returns its second argument, false, so formulas without a
   * leading forall are rejected rather than raising an error.
   */
  def tl_forall_pred(phi : Expr, devinfo : Devinfo) : Boolean = orl(
    {
      val leadstm = phi.leading_stm_tlphi
      leadstm.forallp(Some(true)) || leadstm.forallp(Some(false))
    },
    false )

  /**
   * Exit without definedness returns two expressions: phi with its leading statement dropped, and
   * the negated forall condition. If dropping the statement fails, orl falls back to
   * mksnx(Laststep).
   */
  def modify_tl_forall_exit_fun_nodelta : (Expr, Seq, Devinfo) => List[Expr] =
    (phi : Expr, restseq : Seq, devinfo : Devinfo) => {
      val alpha = orl(phi.repl_leading_stm_phi(None, true), mksnx(Laststep))
      val forallstm = phi.leading_stm_tlphi
      // flexible variables of the forall condition are replaced by new static ones
      val flexvarsbxp = forallstm.simplebxp.vars.filter(_.flexiblep)
      // Variables of phi and of the rest of the sequent, passed as both name-avoidance lists so
      // that the new static variables clash with neither.
      val patsforbs = phi.vars ++ restseq.vars
      val newstaticvars = Variables.get_new_static_vars_if_needed(flexvarsbxp, patsforbs, patsforbs, devinfo)
      val bxpsubst = forallstm.simplebxp.subst(flexvarsbxp, newstaticvars, true, false)
      List(alpha, mkneg(bxpsubst))
    }

  /**
   * Exit with definedness: same alpha, but the negated condition is conjoined with the delta part
   * of the condition. Before these two come one formula per epsilon pair: its guard conjoined with
   * phi whose leading statement is replaced by skip; throw of that pair's operation. With two
   * epsilon pairs the list has four elements, epsilon cases first.
   */
  def modify_tl_forall_exit_fun : (Expr, Seq, Devinfo) => List[Expr] =
    (phi : Expr, restseq : Seq, devinfo : Devinfo) => {
      val alpha = orl(phi.repl_leading_stm_phi(None, true), mksnx(Laststep))
      val forallstm = phi.leading_stm_tlphi
      // Unit type given to every Throw0 built for an epsilon case.
      val forallType = GlobalSig.unit_type
      // flexible variables of the forall condition are replaced by new static ones
      val flexvarsbxp = forallstm.simplebxp.vars.filter(_.flexiblep)
      val patsforbs = phi.vars ++ restseq.vars
      val newstaticvars = Variables.get_new_static_vars_if_needed(flexvarsbxp, patsforbs, patsforbs, devinfo)
      val bxpsubst = forallstm.simplebxp.subst(flexvarsbxp, newstaticvars, true, false)
      // deltaEpsilon splits the substituted condition into bxpdelta and a list of pairs; the first
      // component of each pair becomes the thrown operation and the second the guard of that case.
      val (bxpdelta, epslist) = bxpsubst.deltaEpsilon
      epslist.map(opeps => mkcon(opeps._2, phi.repl_leading_stm_phi(Some(mkcomp(Skip, Throw0(opeps._1, forallType))), true))) :::
        List(alpha, mkcon(mkneg(bxpsubst), bxpdelta))
    }

  /**
   * The four test functions differ only in side (right or left) and in whether a Rulearg is
   * passed; all of them use tl_forall_pred as the applicability check.
   */
  def tl_forall_exit_r_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    gen_test_arg_right(tl_forall_pred)(x0, x1, x2, x3)

  def tl_forall_exit_l_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    gen_test_arg_left(tl_forall_pred)(x0, x1, x2, x3)

  def tl_forall_exit_r_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    gen_test_right(tl_forall_pred)(x0, x1, x2)

  def tl_forall_exit_l_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    gen_test_left(tl_forall_pred)(x0, x1, x2)

  /**
   * Both branches use the same rule name; only the modify function differs, so the definedness
   * option decides whether epsilon cases and the delta conjunct appear.
   */
  def tl_forall_exit_r_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    if (GlobalOptions.tlwithdefinedness)
      gen_r_rule_arg_nosplit("tl forall exit right", modify_tl_forall_exit_fun)(x0, x1, x2, x3, x4)
    else
      gen_r_rule_arg_nosplit("tl forall exit right", modify_tl_forall_exit_fun_nodelta)(x0, x1, x2, x3, x4)

  def tl_forall_exit_l_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    if (GlobalOptions.tlwithdefinedness)
      gen_l_rule_arg_nosplit("tl forall exit left", modify_tl_forall_exit_fun)(x0, x1, x2, x3, x4)
    else
      gen_l_rule_arg_nosplit("tl forall exit left", modify_tl_forall_exit_fun_nodelta)(x0, x1, x2, x3, x4)

  /**
   * Wraps the argument version with tl_forall_pred in gen_rule_right; the left variant below does
   * the same with gen_rule_left.
   */
  def tl_forall_exit_r_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    gen_rule_right("tl forall exit right", tl_forall_pred, tl_forall_exit_r_rule_arg)(x0, x1, x2, x3)

  def tl_forall_exit_l_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    gen_rule_left("tl forall exit left", tl_forall_pred, tl_forall_exit_l_rule_arg)(x0, x1, x2, x3)

  /**
   * Exit needs no rule-specific goal bookkeeping, so both update functions use generic_update_fun.
   */
  def update_tl_forall_exit_r_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] =
    generic_update_fun(x0, x1, x2)

  def update_tl_forall_exit_l_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] =
    generic_update_fun(x0, x1, x2)

  /**
   * Unwind without definedness, for given instance terms termlist of the forall variables vl. vl
   * is renamed to fresh variables, and three cases are built: the condition holds for the chosen
   * instance; other tuples also satisfy the condition, so the instance body runs interleaved with
   * a forall over the remaining tuples; no other tuple satisfies it, so only the instance body
   * runs. leftp selects the antecedent form, otherwise the succedent form. For vl = [x] and
   * termlist = [t], vl_eq_termli is [x1 = t1], with x1 fresh and t1 equal to t with x replaced by
   * x1.
   */
  def modify_tl_forall_unwind_fun_nodelta(leftp : Boolean) : (Expr, List[Expr], Seq, Devinfo) => List[Expr] =
    (phi : Expr, termlist : List[Expr], restseq : Seq, devinfo : Devinfo) =>  {
      val forall = phi.leading_stm_tlphi
      // \A vl =e> \alpha chi
      val forall_vars = forall.forallvl
      // vl_1, vl_n
      val forall_prog = forall.prog
      val forall_bxp = forall.simplebxp
      // Variable list of phi; the flexible fresh variables are added to it below to form new_vl.
      val progvl = phi.vl
      val patsforbs = detunion_eq(phi.vars, restseq.vars)
      // Fresh copies of forall_vars, avoiding every variable of phi and of the rest of the
      // sequent.
      val new_forall_vars = DefNewSig.new_xov_list(forall_vars, patsforbs, patsforbs, true)
      // forall_prog is wrapped in a varprogexpr over progvl so that replace can act on it, and
      // then unwrapped with .prog.
      val new_forall_prog = mkvarprogexpr(progvl, forall_prog).replace(forall_vars, new_forall_vars, true).prog // new_forall_vars  replace forall_vars in forall_prog
      val new_forall_bxp = forall_bxp.replace(forall_vars, new_forall_vars, true)   // new_forall_vars replace forall_vars in forall_bxp
      val new_termlist = termlist.map(_.replace(forall_vars, new_forall_vars, true)) // new_forall_vars replace forall_vars in termlist
      // static_vars for flex vars free in forall bxp
      val bxp_flex_free = detdifference_eq(forall_bxp.free.filter(_.flexiblep), forall_vars)
      // The fresh forall variables join the avoid list so that the static copies cannot collide
      // with them.
      val patsforbs0 = patsforbs ::: new_forall_vars
      val static_bxp_flex_free = DefNewSig.new_static_xov_list(bxp_flex_free, patsforbs0, patsforbs0)
      val bxp_flex_static_eqs = bxp_flex_free.zip(static_bxp_flex_free).map(fs => Eq(fs._1, fs._2))
      // [static_bxp_flex_free/bxp_flex_free] forall_bxp
      val prem2_forall_bxp = forall_bxp.subst(bxp_flex_free, static_bxp_flex_free, true, false)

      // change to new vl
      val new_forall_fvars = new_forall_vars.filter(_.flexiblep)
      // The fresh flexible variables become program variables of the new formulas, since the
      // instance body now refers to them.
      val new_vl = detunion_eq(progvl, new_forall_fvars)

      // For each fresh flexible variable, v' = v''. In program formulas this sits under an always,
      // and in rg formulas it is conjoined with the rely.
      val unch_vars = mk_conjunction(new_forall_fvars.map(v => Eq(mkprime(v), mkdprime(v))))
      val vl_eq_termli = new_forall_vars.zip(new_termlist).map(vt => mkeq(vt._1, vt._2))
      // Built over the original variables and terms: some variable differs from its term, meaning
      // the tuple is not the chosen instance. ex_other_vl and no_other_vl use it to tell case two
      // from case three.
      val other_vl_dis = mk_t_f_disjunction(forall_vars.zip(termlist).map(vt => mkneg(mkeq(vt._1, vt._2))))
      val ex_other_vl = mkex(forall_vars, mk_t_f_con(other_vl_dis, forall_bxp)) // ex vl . (other_vl_dis and forall_bxp)
      val no_other_vl = mkall(forall_vars, mk_t_f_imp(other_vl_dis, mkneg(forall_bxp)))  // all vl . (other_vl_dis -> not forall_bxp)
      // Second-case program: intpar of the instance body with a forall over the original
      // variables, whose condition is the frozen condition conjoined with other_vl_dis; PrecLeft
      // and the forall's rg fairness are passed on.
      val prem2_prog = mkintpar(GlobalSig.true_op, new_forall_prog,
                                   GlobalSig.true_op, mkforall(forall_vars, mk_t_f_con(prem2_forall_bxp, other_vl_dis), forall_prog, forall.optrgfair), forall.optrgfair.get,PrecLeft)
      // Only varprogexpr, rgbox and rgdia are handled; any other shape raises a Usererror.
      phi match {
        case varprog : Varprogexpr =>
          val prog = varprog.prog
          // Both variants replace just the leading statement of the program and keep the rest;
          // they run over new_vl.
          val new_varprogexpr2 = mkvarprogexpr(new_vl, prog.repl_leading_stm_nostep(Some(prem2_prog)))
          val new_varprogexpr3 = mkvarprogexpr(new_vl, prog.repl_leading_stm_nostep(Some(new_forall_prog)))
          // Left gives three antecedent formulas, hence three premises. Right gives one
          // disjunction whose three disjuncts existentially quantify the fresh variables, hence
          // one premise.
          if (leftp)
            List(mk_t_f_conjunction(vl_eq_termli :+ new_forall_bxp),
                 mk_t_f_conjunction(bxp_flex_static_eqs ::: vl_eq_termli ::: List(ex_other_vl, new_varprogexpr2, mkalw(unch_vars))),
                 mk_t_f_conjunction(vl_eq_termli ::: List(no_other_vl, new_varprogexpr3, mkalw(unch_vars))))
          else
            List(mk_t_f_disjunction(List(
              mkex(new_forall_vars, mk_t_f_conjunction(vl_eq_termli :+ new_forall_bxp)),
              mkex(new_forall_vars, mk_t_f_conjunction(bxp_flex_static_eqs ::: vl_eq_termli ::: List(ex_other_vl, new_varprogexpr2, mkalw(unch_vars)))),
              mkex(new_forall_vars, mk_t_f_conjunction(vl_eq_termli ::: List(no_other_vl, new_varprogexpr3, mkalw(unch_vars)))))))

        case rgbox : Rgbox0 =>
          val rely = rgbox.rely
          val guar = rgbox.guar
          val inv = rgbox.inv
          val prog = rgbox.prog
          val psi = rgbox.fma
          val excs = rgbox.exceptions
          // The rely is strengthened with unch_vars, so the fresh flexible variables are covered
          // by the rely condition too.
          val new_rgbox2 = ExprConstrs.mkrgbox(new_vl, mkcon(rely, unch_vars), guar, inv, prog.repl_leading_stm_nostep(Some(prem2_prog)), psi, excs)
          val new_rgbox3 = ExprConstrs.mkrgbox(new_vl, mkcon(rely, unch_vars), guar, inv, prog.repl_leading_stm_nostep(Some(new_forall_prog)), psi, excs)
          // Left side universally quantifies the fresh variables in each implication. The right
          // side leaves them free, which is possible because they are fresh.
          if (leftp)
            // all vl . (vl_eq_termli -> new_forall_bxp)
            List(ExprConstrs.mkall(new_forall_vars, mkimp(mk_t_f_conjunction(vl_eq_termli), new_forall_bxp)),
                 ExprConstrs.mkall(new_forall_vars, mkimp(mk_t_f_conjunction(bxp_flex_static_eqs ::: (vl_eq_termli :+ ex_other_vl)), new_rgbox2)),
                 ExprConstrs.mkall(new_forall_vars, mkimp(mk_t_f_conjunction(vl_eq_termli :+ no_other_vl), new_rgbox3)))
          else
            List(mkimp(mk_t_f_conjunction(vl_eq_termli), new_forall_bxp),
                 mkimp(mk_t_f_conjunction(bxp_flex_static_eqs ::: (vl_eq_termli :+ ex_other_vl)), new_rgbox2),
                 mkimp(mk_t_f_conjunction(vl_eq_termli :+ no_other_vl), new_rgbox3))

        // Same construction as the rgbox case, with the run component carried over unchanged.
        case rgdia : Rgdia0 =>
          val rely = rgdia.rely
          val guar = rgdia.guar
          val inv = rgdia.inv
          val run = rgdia.run
          val prog = rgdia.prog
          val psi = rgdia.fma
          val excs = rgdia.exceptions
          val new_rgdia2 = mkrgdia(new_vl, mkcon(rely, unch_vars), guar, inv, run, prog.repl_leading_stm_nostep(Some(prem2_prog)), psi, excs)
          val new_rgdia3 = mkrgdia(new_vl, mkcon(rely, unch_vars), guar, inv, run, prog.repl_leading_stm_nostep(Some(new_forall_prog)), psi, excs)
          if (leftp)
            // all vl . (vl_eq_termli -> new_forall_bxp)
            List(ExprConstrs.mkall(new_forall_vars, mkimp(mk_t_f_conjunction(vl_eq_termli), new_forall_bxp)),
                 ExprConstrs.mkall(new_forall_vars, mkimp(mk_t_f_conjunction(bxp_flex_static_eqs ::: (vl_eq_termli :+ ex_other_vl)), new_rgdia2)),
                 ExprConstrs.mkall(new_forall_vars, mkimp(mk_t_f_conjunction(vl_eq_termli :+ no_other_vl), new_rgdia3)))
          else
            List(mkimp(mk_t_f_conjunction(vl_eq_termli), new_forall_bxp),
                 mkimp(mk_t_f_conjunction(bxp_flex_static_eqs ::: (vl_eq_termli :+ ex_other_vl)), new_rgdia2),
                 mkimp(mk_t_f_conjunction(vl_eq_termli :+ no_other_vl), new_rgdia3))

        case _ => throw Usererror(List("unexpected formula in modify_tl_itlchoose_fun"))
      }
    }

  /**
   * Unwind with definedness: the same three cases as the plain version, plus one formula per
   * epsilon pair of the original condition, where phi's leading statement becomes skip; throw of
   * that pair's operation, guarded by its epsilon condition.
   */
  def modify_tl_forall_unwind_fun(leftp : Boolean) : (Expr, List[Expr], Seq, Devinfo) => List[Expr] =
    (phi : Expr, termlist : List[Expr], restseq : Seq, devinfo : Devinfo) =>  {
      val forall = phi.leading_stm_tlphi
      // \A vl =e> \alpha chi
      val forall_vars = forall.forallvl
      // vl_1, vl_n
      val forall_prog = forall.prog
      val forallType = GlobalSig.unit_type
      val forall_bxp = forall.simplebxp
      val progvl = phi.vl
      val patsforbs = detunion_eq(phi.vars, restseq.vars)
      val new_forall_vars = DefNewSig.new_xov_list(forall_vars, patsforbs, patsforbs, true)
      val new_forall_prog = mkvarprogexpr(progvl, forall_prog).replace(forall_vars, new_forall_vars, true).prog // new_forall_vars  replace forall_vars in forall_prog
      val new_forall_bxp = forall_bxp.replace(forall_vars, new_forall_vars, true)   // new_forall_vars replace forall_vars in forall_bxp
      val new_termlist = termlist.map(_.replace(forall_vars, new_forall_vars, true)) // new_forall_vars replace forall_vars in termlist
      // static_vars for flex vars free in forall bxp
      val bxp_flex_free = detdifference_eq(forall_bxp.free.filter(_.flexiblep), forall_vars)
      val patsforbs0 = patsforbs ::: new_forall_vars
      val static_bxp_flex_free = DefNewSig.new_static_xov_list(bxp_flex_free, patsforbs0, patsforbs0)
      val bxp_flex_static_eqs = bxp_flex_free.zip(static_bxp_flex_free).map(fs => Eq(fs._1, fs._2))
      // [static_bxp_flex_free/bxp_flex_free] forall_bxp
      val prem2_forall_bxp = forall_bxp.subst(bxp_flex_free, static_bxp_flex_free, true, false)

      // change to new vl
      val new_forall_fvars = new_forall_vars.filter(_.flexiblep)
      val new_vl = detunion_eq(progvl, new_forall_fvars)

      val unch_vars = mk_conjunction(new_forall_fvars.map(v => Eq(mkprime(v), mkdprime(v))))
      // Taken from the unsubstituted condition forall_bxp, unlike exit, which uses the condition
      // after substituting static variables.
      val (bxpdelta, epslist) = forall_bxp.deltaEpsilon
      val vl_eq_termli = new_forall_vars.zip(new_termlist).map(vt => mkeq(vt._1, vt._2))
      val other_vl_dis = mk_t_f_disjunction(forall_vars.zip(termlist).map(vt => mkneg(mkeq(vt._1, vt._2))))
      val ex_other_vl = mkex(forall_vars, mk_t_f_con(other_vl_dis, forall_bxp)) // ex vl . (other_vl_dis and forall_bxp)
      val no_other_vl = mkall(forall_vars, mk_t_f_imp(other_vl_dis, mkneg(forall_bxp)))  // all vl . (other_vl_dis -> not forall_bxp)
      val prem2_prog = mkintpar(GlobalSig.true_op, new_forall_prog,
                                   GlobalSig.true_op, mkforall(forall_vars, mk_t_f_con(prem2_forall_bxp, other_vl_dis), forall_prog, forall.optrgfair), forall.optrgfair.get,PrecLeft)
      phi match {
        case varprog : Varprogexpr =>
          val prog = varprog.prog
          // For a program formula each epsilon case is a conjunction of guard and throwing
          // formula. On the left these are appended as extra premises, and on the right as extra
          // disjuncts.
          val eps_elems = epslist.map(opeps => mkcon(opeps._2, phi.repl_leading_stm_phi(Some(mkcomp(Skip, Throw0(opeps._1, forallType))),true)))
          val new_varprogexpr2 = mkvarprogexpr(new_vl, prog.repl_leading_stm_nostep(Some(prem2_prog)))
          val new_varprogexpr3 = mkvarprogexpr(new_vl, prog.repl_leading_stm_nostep(Some(new_forall_prog)))
          if (leftp)
            List(mk_t_f_conjunction(vl_eq_termli :+ new_forall_bxp),
                 mk_t_f_conjunction(bxp_flex_static_eqs ::: vl_eq_termli ::: List(ex_other_vl, new_varprogexpr2, mkalw(unch_vars))),
                 mk_t_f_conjunction(vl_eq_termli ::: List(no_other_vl, new_varprogexpr3, mkalw(unch_vars)))) :::
              eps_elems
          else
            List(mk_t_f_disjunction(List(
              mkex(new_forall_vars, mk_t_f_conjunction(vl_eq_termli :+ new_forall_bxp)),
              mkex(new_forall_vars, mk_t_f_conjunction(bxp_flex_static_eqs ::: vl_eq_termli ::: List(ex_other_vl, new_varprogexpr2, mkalw(unch_vars)))),
              mkex(new_forall_vars, mk_t_f_conjunction(vl_eq_termli ::: List(no_other_vl, new_varprogexpr3, mkalw(unch_vars))))) :::
              eps_elems))

        case rgbox : Rgbox0 =>
          val rely = rgbox.rely
          val guar = rgbox.guar
          val inv = rgbox.inv
          val prog = rgbox.prog
          val psi = rgbox.fma
          val excs = rgbox.exceptions
          // In rg formulas each epsilon case is an implication from its guard to the throwing
          // formula, and these come before the three main premises.
          val eps_prems = epslist.map(opeps => mkimp(opeps._2, phi.repl_leading_stm_phi(Some(mkcomp(Skip, Throw0(opeps._1, forallType))),true)))
          val new_rgbox2 = ExprConstrs.mkrgbox(new_vl, mkcon(rely, unch_vars), guar, inv, prog.repl_leading_stm_nostep(Some(prem2_prog)), psi, excs)
          val new_rgbox3 = ExprConstrs.mkrgbox(new_vl, mkcon(rely, unch_vars), guar, inv, prog.repl_leading_stm_nostep(Some(new_forall_prog)), psi, excs)
          val delta_prems =
            if (leftp)
              // all vl . (vl_eq_termli -> new_forall_bxp)
              List(ExprConstrs.mkall(new_forall_vars, mkimp(mk_t_f_conjunction(vl_eq_termli), new_forall_bxp)),
                   ExprConstrs.mkall(new_forall_vars, mkimp(mk_t_f_conjunction(bxp_flex_static_eqs ::: (vl_eq_termli :+ ex_other_vl)), new_rgbox2)),
                   ExprConstrs.mkall(new_forall_vars, mkimp(mk_t_f_conjunction(vl_eq_termli :+ no_other_vl), new_rgbox3)))
            else
              List(mkimp(mk_t_f_conjunction(vl_eq_termli), new_forall_bxp),
                   mkimp(mk_t_f_conjunction(bxp_flex_static_eqs ::: (vl_eq_termli :+ ex_other_vl)), new_rgbox2),
                   mkimp(mk_t_f_conjunction(vl_eq_termli :+ no_other_vl), new_rgbox3))
          eps_prems ::: delta_prems

        case rgdia : Rgdia0 =>
          val rely = rgdia.rely
          val guar = rgdia.guar
          val inv = rgdia.inv
          val run = rgdia.run
          val prog = rgdia.prog
          val psi = rgdia.fma
          val excs = rgdia.exceptions
          // Same epsilon construction as in the rgbox case.
          val eps_prems = epslist.map(opeps => mkimp(opeps._2, phi.repl_leading_stm_phi(Some(mkcomp(Skip, Throw0(opeps._1, forallType))),true)))
          val new_rgdia2 = mkrgdia(new_vl, mkcon(rely, unch_vars), guar, inv, run, prog.repl_leading_stm_nostep(Some(prem2_prog)), psi, excs)
          val new_rgdia3 = mkrgdia(new_vl, mkcon(rely, unch_vars), guar, inv, run, prog.repl_leading_stm_nostep(Some(new_forall_prog)), psi, excs)
          val delta_prems =
            if (leftp)
              // all vl . (vl_eq_termli -> new_forall_bxp)
              List(ExprConstrs.mkall(new_forall_vars, mkimp(mk_t_f_conjunction(vl_eq_termli), new_forall_bxp)),
                   ExprConstrs.mkall(new_forall_vars, mkimp(mk_t_f_conjunction(bxp_flex_static_eqs ::: (vl_eq_termli :+ ex_other_vl)), new_rgdia2)),
                   ExprConstrs.mkall(new_forall_vars, mkimp(mk_t_f_conjunction(vl_eq_termli :+ no_other_vl), new_rgdia3)))
            else
              List(mkimp(mk_t_f_conjunction(vl_eq_termli), new_forall_bxp),
                   mkimp(mk_t_f_conjunction(bxp_flex_static_eqs ::: (vl_eq_termli :+ ex_other_vl)), new_rgdia2),
                   mkimp(mk_t_f_conjunction(vl_eq_termli :+ no_other_vl), new_rgdia3))
          eps_prems ::: delta_prems

        case _ => throw Usererror(List("unexpected formula in modify_tl_itlchoose_fun"))
      }
    }

  /**
   * Unwind tests reuse tl_forall_pred, just as exit does, so both rules apply to exactly the same
   * formulas.
   */
  def tl_forall_unwind_r_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult= {
    gen_test_arg_right(tl_forall_pred)(x0, x1, x2, x3)
  }

  def tl_forall_unwind_l_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult= {
    gen_test_arg_left(tl_forall_pred)(x0, x1, x2, x3)
  }

  def tl_forall_unwind_r_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult= {
    gen_test_right(tl_forall_pred)(x0, x1, x2)
  }

  def tl_forall_unwind_l_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult= {
    gen_test_left(tl_forall_pred)(x0, x1, x2)
  }

  /**
   * Opens a selection dialog that lists each candidate substitution under its label. The
   * SubstlistValidator checks the entered substitution against forallvl for both of its variable
   * lists, using the current signature.
   */
  def get_unwind_vl_instances(forallvl : List[Xov], choices : List[(String,Substlist)], csig : Currentsig) : Substlist = {
    val title = "Forall Unwind Variable Instances"
    // The ~A directive inserts the printed variable list into the prompt text.
    val lbl = lformat("Enter an expression for each variable of the forall variable list:\n ~%~A~%", forallvl)
    DialogFct.select_elem(title, lbl, choices, new SubstlistValidator(forallvl, forallvl, csig), false)
  }

  /**
   * loc selects the rule name and the side passed as leftp. The formula at the chosen position
   * must be a TL program formula. Its leading forall supplies vl and the condition, which are used
   * to find candidate instances. The terms come from the rule argument if it has a termlist, and
   * otherwise from the dialog.
   */
  def tl_forall_unwind_rule_arg(loc : Fmaloc)(seq : Seq, goalInfo : Goalinfo, testResult : Testresult, devInfo : Devinfo, ruleArgument : Rulearg) : Ruleresult = {

    val ruleName = if (loc.rightlocp) "tl forall unwind right" else "tl forall unwind left"
    val modifyFun =
      if (GlobalOptions.tlwithdefinedness) modify_tl_forall_unwind_fun(loc.leftlocp)
      else modify_tl_forall_unwind_fun_nodelta(loc.leftlocp)
    val fPos = getFmaPos(loc, ruleArgument)
    val oldExpression = seq.select_fpos(fPos)
    // Fails the rule when the selected formula is not a TL program formula.
    if (!oldExpression.tlprogfmap) fail
    val forallvl = oldExpression.leading_seq_stm_phi.leading_stm.forallvl
    if (!oldExpression.tlprogfmap) fail
    val forallbxp = oldExpression.leading_seq_stm_phi.leading_stm.simplebxp

    // candidate instances for the forall variables, offered to the user
    val subst_expr = mkex(forallvl,forallbxp)
    val subst_seq = TreeConstrs.mkseq(List(), List(subst_expr))
    // Candidates come from matching ∃vl.bxp in a sequent holding only that formula. There are none
    // when basic rules are in use, none with closingp true when vl is empty, and none with
    // abortedp true when a Stoperror is raised.
    val ((substs, closingp), abortedp) =
      try {
        (if (devInfo.devinfosysinfo.sysoptions.usebasicrulesp) (List(),false)
         else if (forallvl.isEmpty) (List(),true)
         else match_quant_subst_both(subst_seq,1,subst_expr,forallvl,devInfo,List(),false), false)
      } catch {
        case Stoperror => ((List(),false), true)
      }
    val csig = devInfo.get_unitinfo.unitinfocursig
    val termlist =
      // A given termlist skips the dialog; the result records the chosen terms as a Termlistarg,
      // so that call can use the same terms.
      if (ruleArgument.termlistargp) ruleArgument.thetermlist
      else {
        get_unwind_vl_instances(forallvl,
                                substs.map(sl => (RuleIO.print_substlist_plus(sl,forallvl),sl)), csig).sutermlist
      }

    // The rest of the sequent, without the unwound formula, is passed so that fresh names avoid
    // its variables.
    val newExpressions = modifyFun(oldExpression, termlist, seq.remove_fpos(fPos), devInfo)
    // One premise per returned expression, each replacing the formula at fPos. For example, plain
    // left unwind of a program formula yields three premises, and the right side yields one.
    val premises = newExpressions.map(seq.repl(fPos, _))
    val tree = TreeConstrs.mkvtree(seq, premises, Text(ruleName))
    Ruleresult(ruleName, tree, Refineredtype, Termlistarg(termlist), Fmaposrestarg(fPos), testResult)
  }

  /**
   * Rightloc and Leftloc fix the side inside tl_forall_unwind_rule_arg, while gen_rule_right and
   * gen_rule_left apply tl_forall_pred.
   */
  def tl_forall_unwind_r_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    gen_rule_right("tl forall unwind right", tl_forall_pred, tl_forall_unwind_rule_arg(Rightloc))(x0, x1, x2, x3)

  def tl_forall_unwind_l_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    gen_rule_left("tl forall unwind left", tl_forall_pred, tl_forall_unwind_rule_arg(Leftloc))(x0, x1, x2, x3)

  /**
   * Unwind, like exit, uses the generic update for both sides.
   */
  def update_tl_forall_unwind_r_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] =
    generic_update_fun(x0, x1, x2)

  def update_tl_forall_unwind_l_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] =
    generic_update_fun(x0, x1, x2)

  // true if the leading forall of an rgbox/rgdia calls a procedure with (a unique) rg lemma
  def tl_forall_lemma_pred(check_unique_lemma : Boolean)(phi : Expr, devinfo : Devinfo) : Boolean = orl(
    (phi.rgboxp || phi.rgdiap) &&
      (phi.leading_seq_stm_phi match {
        // Only a forall whose body is a procedure call and whose fourth component is a Some
        // counts; any other leading statement yields false.
        case Forall(vl, _, call : Call, Some(_)) =>
          // If the invariant shares variables with the bound list, fail makes orl return false.
          if (detintersection_eq(phi.inv.allvars, vl).nonEmpty) fail
          // Rg lemmas for the call, looked up with the flag telling whether phi is an rgdia.
          val thms = getRgLemmaForCall(call, devinfo, phi.rgdiap)
          // With check_unique_lemma exactly one lemma is required; otherwise at least one is
          // enough.
          if (check_unique_lemma) thms.size == 1 else thms.nonEmpty
        case _ => false
      }),
    false )
}
