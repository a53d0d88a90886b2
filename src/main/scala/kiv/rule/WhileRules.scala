package kiv.rule

import kiv.communication.TermValidator
import kiv.expr.{Expr, Type, WPFma, Xov}
import kiv.expr.Exprfuns.mkneg
import kiv.gui.{DialogFct, Edit}
import kiv.kivstate.{Devinfo, Systeminfo}
import kiv.lemmabase.Lemmabase
import kiv.printer.Prettyprint.xpp
import kiv.proof.{Goalinfo, Seq, Tree}
import kiv.prog.{Abort, Comp, If0, Loop}
import kiv.project.Devgraph
import kiv.rule.RuleGenerator._
import kiv.signature.Currentsig

/** The rules of dynamic logic for while loops whose test is decided by the sequent, and the dialogs of the invariant rules. */
object WhileRules {

  /**
   * Whether the formula's leading statement is a while loop whose test (positive) or its negation
   * (not positive), with the test's definedness, follows from the sequent.
   */
  def dlWhilePredGen(positive: Boolean)(phi: Expr, seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (phi.WPFmap && phi.leading_seq_stm_phi.whilep && phi.leading_seq_stm_phi.bxp.exprp) {
      val test = phi.leading_seq_stm_phi.bxp.asInstanceOf[Expr]
      logic_test_uniform(kiv.expr.FormulaFct.mk_t_f_con(test.delta, if (positive) test else mkneg(test)),
                         seq, goalinfo, devinfo, true)
    } else Notestres

  /** while b do p with b true: p; while b do p. */
  def modify_while_unw_fun(phi0: Expr, restseq: Seq, devinfo: Devinfo): List[Expr] = {
    val phi = phi0.asInstanceOf[WPFma]
    val loop = phi.leading_seq_stm_phi
    List(phi.repl_leading_stm_wpfma(Some(Comp(loop.prog, loop))))
  }

  /** while b do p with b false: the loop is left. */
  def modify_while_exit_fun(phi0: Expr, restseq: Seq, devinfo: Devinfo): List[Expr] =
    List(phi0.asInstanceOf[WPFma].repl_leading_stm_wpfma(None))

  def dl_while_unw_r_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg): Testresult =
    gen_test_arg_right_testres(dlWhilePredGen(true))(x0, x1, x2, x3)
  def dl_while_unw_r_test(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult =
    gen_test_right_testres(dlWhilePredGen(true))(x0, x1, x2)
  def dl_while_unw_r_rule_arg(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo, x4: Rulearg): Ruleresult =
    gen_r_rule_arg_nosplit("while unwind right", modify_while_unw_fun)(x0, x1, x2, x3, x4)
  def dl_while_unw_r_rule(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo): Ruleresult =
    gen_rule_right_testres("while unwind right", dlWhilePredGen(true), dl_while_unw_r_rule_arg)(x0, x1, x2, x3)

  def dl_while_exit_r_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg): Testresult =
    gen_test_arg_right_testres(dlWhilePredGen(false))(x0, x1, x2, x3)
  def dl_while_exit_r_test(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult =
    gen_test_right_testres(dlWhilePredGen(false))(x0, x1, x2)
  def dl_while_exit_r_rule_arg(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo, x4: Rulearg): Ruleresult =
    gen_r_rule_arg_nosplit("while exit right", modify_while_exit_fun)(x0, x1, x2, x3, x4)
  def dl_while_exit_r_rule(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo): Ruleresult =
    gen_rule_right_testres("while exit right", dlWhilePredGen(false), dl_while_exit_r_rule_arg)(x0, x1, x2, x3)

  /** A while loop leading a diamond: the loop is run a number of times and then ends. */
  def omega_pred(phi: Expr, devinfo: Devinfo): Boolean =
    (phi.diap || phi.sdiap) && phi.leading_seq_stm_phi.whilep

  /**
   * <while b do p> phi becomes ex n. <loop (if b then p) n times; if b then abort> phi for a new
   * variable n of sort nat (the loop ends after n iterations).
   */
  def modify_omega_fun(phi0: Expr, restseq: Seq, devinfo: Devinfo): List[Expr] = {
    val phi = phi0.asInstanceOf[WPFma]
    val loop = phi.leading_seq_stm_phi
    val n = kiv.signature.DefNewSig.newxov("n", kiv.signature.GlobalSig.nat_type, false, Nil,
                                           kiv.util.Primitive.detunion_eq(phi.vars, restseq.vars), false)
    val newprog = Comp(Loop(If0(loop.bxp, loop.prog, None), n), If0(loop.bxp, Abort, None))
    List(kiv.expr.ExprConstrs.mkex(List(n), phi.repl_leading_stm_wpfma(Some(newprog))))
  }

  def omega_r_test(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult = gen_test_right(omega_pred)(x0, x1, x2)
  def omega_r_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg): Testresult = gen_test_arg_right(omega_pred)(x0, x1, x2, x3)
  def omega_r_rule_arg(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo, x4: Rulearg): Ruleresult =
    gen_r_rule_arg_nosplit("omega right", modify_omega_fun)(x0, x1, x2, x3, x4)
  def omega_r_rule(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo): Ruleresult =
    gen_rule_right("omega right", omega_pred, omega_r_rule_arg)(x0, x1, x2, x3)

  def update_dl_while_r_rule(x0: Tree, x1: Goalinfo, x2: Rulerestarg): List[Goalinfo] =
    generic_update_fun(x0, x1, x2)

  /** The invariant the user enters (a formula over the sequent's variables). */
  def read_invariant(vars: List[Xov], csig: Currentsig, sysinfo: Systeminfo, base: Lemmabase, dvg: Devgraph): Expr =
    Edit.read_fma_plus("Invariant", "Enter the invariant of the loop.", sysinfo, vars, csig, false)

  /**
   * The bound of the loop: one of the suggested terms or one the user enters (over vars, of a
   * sort with a well-founded order, preds).
   */
  def get_invariant_bound(vars: List[Xov], bounds: List[Expr], preds: List[Type], sysinfo: Systeminfo, csig: Currentsig): Expr =
    DialogFct.select_elem[Expr]("Bound", "Choose or enter a term that decreases in every iteration" +
                                (if (preds.isEmpty) "." else " (of sort " + preds.map(xpp).mkString(", ") + ")."),
                                bounds.map(b => (xpp(b), b)), new TermValidator(vars, csig), true)
}
