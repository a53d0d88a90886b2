/*
 * Builds the left and right proof rules for a temporal formula whose program starts with an await
 * statement. A modify function turns the selected formula into a list of formulas. Which modify
 * function is used depends on GlobalOptions.tlwithdefinedness: one adds definedness and exception
 * cases, the other does not. The last two formulas of the list are the blocked case and the
 * unblocked case, and any earlier ones become extra side premises. gen_await_rule_arg swaps these
 * formulas into the sequent and runs the step computation where needed. It then returns the
 * premises with goal infos in matching order.
 */
package kiv.tlrule

import kiv.proof.Goalinfo
import kiv.rule._
import kiv.proof.Seq
import kiv.proof.{Text, Tree}
import kiv.proof.TreeConstrs._
import kiv.tl.{Param, TLToplevel, Tlstate}
import kiv.kivstate.Devinfo
import kiv.prog.Skip
import kiv.prog.Throw0
import kiv.prog.ProgConstrs._
import kiv.expr.Laststep
import kiv.expr.Blocked
import kiv.expr.Expr
import kiv.expr.Exprfuns._
import kiv.expr.ExprConstrs._
import kiv.expr.FormulaFct._
import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.util.GlobalOptions
import kiv.signature.GlobalSig
import kiv.tlrule.TLRuleGenerator.generic_update_fun_with_step

object AwaitRule {

  /**
   * The rule applies only when phi's leading statement answers awaitp. Any other formula yields
   * false, with false also passed to orl as the fallback.
   */
  def tl_await_pred(phi: Expr, devinfo: Devinfo): Boolean =
    orl(phi.leading_stm_tlphi.awaitp, false)

  /**
   * Result order: the blocked case is second to last and the unblocked case is last. On the right
   * with a non-varprogexprp formula, the guarantee obligation comes first, giving 3 formulas
   * instead of 2.
   */
  def modify_tl_await_fun_nodelta(leftp: Boolean):
          (Expr, Seq, Devinfo) => (List[Expr], Boolean) =
    (phi, restseq, devinfo) => {
      val awaitstm = phi.leading_stm_tlphi
      val (phiok1, stepp1) = phi.repl_leading_blawait_phi
      val test = awaitstm.simplebxp
      val alpha1 =
        // If removing the leading statement fails, orl falls back to Laststep conjoined with phi's
        // formula.
        orl(phi.repl_leading_stm_phi(None, true),
            mkcon(Laststep, phi.fma))
      // blstep is the waiting step. The test is false, it is not the last step, the process is
      // Blocked, and every variable of phi.vl keeps its value.
      val blstep = mkcon(mkneg(test), mkcon(mkneg(Laststep),
                          mkcon(Blocked, Param.mkprimedeqs(phi.vl))))
      val list = if (leftp) {
                   // When stepp1 holds, the blocked case moves to the next state via mksnx.
                   // Otherwise the replaced formula phiok1 stays in the current state under the
                   // negated test alone.
                   List(if (stepp1) mkcon(blstep, mksnx(phiok1))
                        else mkcon(mkneg(test), phiok1),
                        mkcon(test, alpha1))
                 }
                 else {
                   if (phi.varprogexprp) {
                     List(if (stepp1) mkimp(blstep, mksnx(phiok1))
                          else mkimp(mkneg(test), phiok1),
                          mkimp(test, alpha1))
                   }
                   else {
                     // A formula without a variable program must also show that a blocked step
                     // meets its guarantee. The blocked case may then assume the rely as well.
                     val extrely = phi.fullrely
                     val extguar = phi.fullguar
                     List(mkimp(blstep, extguar.fma1),
                          if (stepp1) mkimp(mkcon(blstep, extrely), mksnx(phiok1))
                          else mkimp(mkneg(test), phiok1),
                          mkimp(test, alpha1))
                   }
                 }
      (list, stepp1)
    }

  /**
   * Same shape as the nodelta variant, plus definedness. The blocked step and both test cases are
   * guarded by the test's delta formula. One formula per epsilon pair comes before the usual ones,
   * so all of these land among the side premises.
   */
  def modify_tl_await_fun(leftp: Boolean): (Expr, Seq, Devinfo) => (List[Expr], Boolean) =
    (phi, restseq, devinfo) => {
      val awaitstm = phi.leading_stm_tlphi
      val awaitType = GlobalSig.unit_type
      val (phiok1, stepp1) = phi.repl_leading_blawait_phi
      val test = awaitstm.simplebxp
      val alpha1 =
        orl(phi.repl_leading_stm_phi(None, true),
            mkcon(Laststep, phi.fma))
      // testdelta1 is the definedness condition of the test. Each epslist1 pair holds what Throw0
      // raises (first) and the condition under which it happens (second).
      val (testdelta1, epslist1) = test.deltaEpsilon
      val blstep = mk_t_f_conjunction(List(testdelta1, mkneg(test),
                                 mkneg(Laststep), Blocked, Param.mkprimedeqs(phi.vl)))
      val list = if (leftp) {
             // For each pair, if its condition holds, the await is replaced by Skip followed by a
             // throw of that value with unit type.
             val list = for (opeps <- epslist1)
                        yield mk_t_f_con(opeps._2,
                                           phi.repl_leading_stm_phi(
                                             Some(mkcomp(
                                               Skip,
                                               Throw0(opeps._1, awaitType))),
                                             true))
             list ::: List(if (stepp1) mkcon(blstep, mksnx(phiok1))
                           else mk_t_f_con(testdelta1, mkcon(mkneg(test), phiok1)),
                           mk_t_f_con(testdelta1, mkcon(test, alpha1)))
          } else if (phi.varprogexprp) {

            // Right side: the exception cases become implications instead of conjunctions.
            val list = for (opeps <- epslist1)
             yield mk_t_f_imp(opeps._2,
                phi.repl_leading_stm_phi(
                  Some(mkcomp(Skip, Throw0(opeps._1, awaitType))),
                     true))
            list ::: List(if (stepp1) mkimp(blstep, mksnx(phiok1))
                          else mkimp(mk_t_f_con(testdelta1, mkneg(test)),phiok1),
                          mkimp(mk_t_f_con(testdelta1,test), alpha1))
          }
               else {
                 val extrely = phi.fullrely
                 val extguar = phi.fullguar

                 val list = for (opeps <- epslist1)
                                      yield mk_t_f_imp(opeps._2,
                          phi.repl_leading_stm_phi(
                               Some(mkcomp(Skip, Throw0(opeps._1, awaitType))),
                                                    true))
                  // Example: with two epsilon pairs this list has 2+3 = 5 formulas. The first
                  // three become side premises.
                  list ::: List(mkimp(blstep, extguar.fma1),
                                   if (stepp1) mkimp(mkcon(blstep, extrely),
                                                     mksnx(phiok1))
                                   else mkimp(mk_t_f_con(testdelta1,mkneg(test)), phiok1),
                                   mkimp(mk_t_f_con(testdelta1, test), alpha1))
               }
      (list, stepp1)
    }

  /**
   * The premises come out in this order: stepped side premises, then the stepped blocked premise
   * (or the unchanged one), then the unblocked premise. allginfos is kept in the same order so
   * each premise gets its own info.
   */
  def gen_await_rule_arg(rulename: String, modifyfun: (Expr, Seq, Devinfo) => (List[Expr], Boolean)):
            (Seq, Goalinfo, Testresult, Devinfo, Rulearg) => Ruleresult =
    (seq, goalinfo, testres, devinfo, arg) => {
      val fpos = arg.thefmapos
      val phi = seq.select_fpos(fpos)
      val (newphis1, stepp1) = modifyfun(phi, seq, devinfo)
      // all but the last two formulas are predicate logic premises
      val newplphis = newphis1.init.init
      // Example: for a 3-formula right-side list, the guarantee formula is the only side premise,
      // formula 2 is blocked and formula 3 is unblocked.
      val blockedprem = seq.repl(fpos, newphis1.init.last)
      val unblockedprem = seq.repl(fpos, newphis1.last)
      val rotgoalinfo = goalinfo.rotate_info(List(fpos))
      val stepinfo0 = TLToplevel.tl_calculate_step_update(rotgoalinfo)

      val allantfis0 = (seq.ant.zip(goalinfo.antfmainfos))
      // When the goal has an induction hypothesis, the last antecedent pair is dropped. It
      // therefore never reaches the predicate-logic side premises.
      val allantfis = if (goalinfo.indhypp) allantfis0.init else allantfis0
      val allsucfis = (seq.suc.zip(goalinfo.sucfmainfos))

      val plantfis = allantfis.filter(_._1.plfmap)
      val plsucfis = allsucfis.filter(_._1.plfmap)
      val plantseq = fsts(plantfis)
      val plsucseq = fsts(plsucfis)
      val antfis = snds(plantfis)
      val sucfis = snds(plsucfis)
      // Side premises inherit the infos of the predicate-logic formulas only, with no induction
      // hypothesis info.
      val stepinfo = stepinfo0.setAntfmainfos(antfis).setSucfmainfos(sucfis).setIndhypinfos(List())

      // A new formula joins the antecedent if the selected formula was on the left, and the
      // succedent otherwise. Its info is added on the same side.
      val plprems_plginfos = newplphis.map(newphi => if (fpos.theloc.leftlocp) (mkseq(newphi :: plantseq, plsucseq), stepinfo.add_new_ant_finfo)
      else (mkseq(plantseq, newphi :: plsucseq), stepinfo.add_new_suc_finfo))
      val plprems = fsts(plprems_plginfos)
      val plginfos = snds(plprems_plginfos)

      val seqvars = seq.vars
      val seqallvars = seq.allvars

      // No side premises means the step computation is skipped entirely.
      val (stepplprems, stepplginfos) = if (plprems.isEmpty) (Nil, Nil)
          else {
              val st0 = new Tlstate(plprems, 0, false, Nil, Emptyarg, Nil, plginfos, seqvars, seqallvars, devinfo)
              val st0res = TLToplevel.tl_calculate_step_fun(st0)
              (st0res.st_obj, st0res.st_infos)
            }
      // Only a blocked case that moves to the next state needs a symbolic step. Otherwise the
      // blocked premise keeps the rotated info, just like the unblocked one.
      val (steptlprems, steptlginfos) = if (stepp1) {
          val st = new Tlstate(List(blockedprem), 0, false, Nil, Emptyarg, Nil, List(stepinfo0), seqvars, seqallvars, devinfo)
          val stres = TLToplevel.tl_calculate_step_fun(st)
          (stres.st_obj, stres.st_infos)
        } else (List(blockedprem), List(rotgoalinfo))
      val allprems = (stepplprems ::: steptlprems) :+ unblockedprem
      val allginfos = (stepplginfos ::: steptlginfos) :+ rotgoalinfo
      val tree = mkvtree(seq, allprems, Text(rulename))
      Ruleresult(rulename, tree, Refineredtype, arg,
        Newinfosrestarg(allginfos), testres)
    }

  /**
   * All four tests delegate to RuleGenerator with the same await predicate. They differ only in
   * side and in whether a rule argument is given.
   */
  def tl_await_r_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_right(tl_await_pred)(x0, x1, x2, x3)

  def tl_await_l_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_left(tl_await_pred)(x0, x1, x2, x3)

  def tl_await_r_test(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult =
    RuleGenerator.gen_test_right(tl_await_pred)(x0, x1, x2)

  def tl_await_l_test(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult =
    RuleGenerator.gen_test_left(tl_await_pred)(x0, x1, x2)

  def tl_await_r_rule_arg(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo, x4: Rulearg): Ruleresult =
    // Both left and right choose the definedness variant or the nodelta variant from the same
    // global option on every call.
    if (GlobalOptions.tlwithdefinedness)
      gen_await_rule_arg("tl await right", modify_tl_await_fun(false))(x0, x1, x2, x3, x4)
    else gen_await_rule_arg("tl await right", modify_tl_await_fun_nodelta(false))(x0, x1, x2, x3, x4)

  def tl_await_l_rule_arg(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo, x4: Rulearg): Ruleresult =
    if (GlobalOptions.tlwithdefinedness)
      gen_await_rule_arg("tl await left", modify_tl_await_fun(true))(x0, x1, x2, x3, x4)
    else gen_await_rule_arg("tl await left", modify_tl_await_fun_nodelta(true))(x0, x1, x2, x3, x4)

  def tl_await_r_rule(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo): Ruleresult =
    // Without an argument, RuleGenerator picks the formula and passes it to the matching
    // *_rule_arg function.
    RuleGenerator.gen_rule_right("tl await right", tl_await_pred, tl_await_r_rule_arg)(x0, x1, x2, x3)

  def tl_await_l_rule(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_left("tl await left", tl_await_pred, tl_await_l_rule_arg)(x0, x1, x2, x3)

  def update_tl_await_r_rule(x0: Tree, x1: Goalinfo, x2: Rulerestarg): List[Goalinfo] =
    // Both sides share the generic update, since they produce the same premise order.
    generic_update_fun_with_step(x0, x1, x2)

  def update_tl_await_l_rule(x0: Tree, x1: Goalinfo, x2: Rulerestarg): List[Goalinfo] =
    generic_update_fun_with_step(x0, x1, x2)

}
