/*
 * Unfolds a program formula whose leading statement is an if, on either side of a sequent. The
 * full if rules use if_pred as their test and modify_if_fun to build one formula per case: the
 * then branch, the else branch, and one per exception pair from the test's deltaEpsilon. The
 * positive and negative variants test with dlIfPredGen, which also hands the test or its negation
 * to logic_test_uniform, and keep only one branch. Each rule comes as a set of RuleGenerator
 * wrappers: tests with and without a Rulearg, rules with and without one, and an update that calls
 * generic_update_fun.
 */
package kiv.rule

import kiv.expr._
import kiv.expr.Exprfuns.{mkcon, mkimp, mkneg}
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint
import kiv.prog._
import kiv.proof.{Goalinfo, Seq, Tree}
import kiv.util.Typeerror
import RuleGenerator._
import kiv.prog.ProgFct.{mkcprogfma => D}

object IfRules {

  /**
   * Holds only for a WPFmap formula whose leading statement is an if; devinfo plays no part in the
   * result.
   */
  def if_pred(phi:Expr,devinfo:Devinfo):Boolean =
    phi.WPFmap && phi.leading_seq_stm_phi.ifp

  /**
   * With positive set, the formula handed on holds the test itself, otherwise its negation; a
   * formula without a leading if gives Notestres.
   */
  def dlIfPredGen(positive:Boolean)(phi:Expr, seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo) : Testresult =
    if (phi.WPFmap && phi.leading_seq_stm_phi.ifp)
    {
      val expr = phi.leading_seq_stm_phi.bxp

      expr match {
      case e:Expr => {
        // For a test b and positive = false this builds the conjunction of b.delta and ¬b. That
        // formula goes to logic_test_uniform, whose result is returned as is.
        val toProveExpr: Expr = kiv.expr.FormulaFct.mk_t_f_con(e.delta, if (positive) e else mkneg(e))
        logic_test_uniform(toProveExpr, seq, goalinfo, devinfo, true) //this returns a valid test result
      }

      // A non-Expr test raises a Typeerror instead of giving Notestres.
      case _ => throw Typeerror(Prettyprint.xformat("Error in 'dlIfPredGen': If-test should be an Expr but is ~A", expr))
      }
    }
    else Notestres

 //rulefuns for dlcalculus
  def boxDiasforIf(returnskipwhennoelse: Boolean)(stm:PExpr,expr:Expr):(Expr,Expr) =
    // Returns the (then, else) formulas for stm, each built with mkcprogfma from expr using expr's
    // fma and exceptions. With no else branch, the second part is a Skip program formula when
    // returnskipwhennoelse is set, else the bare fma.
    if (!expr.WPFmap) throw Typeerror(List("Unexpected expression in boxDiasforIf."))
    else (D(expr)(stm.prog1,expr.fma, expr.exceptions),
          stm.optprog2 match
          { case None => if(returnskipwhennoelse) D(expr)(Skip,expr.fma, expr.exceptions) else expr.fma
            case Some(p) => D(expr)(p,expr.fma, expr.exceptions)})


  /**
   * Yields the case formulas that replace phi0: conjunctions when leftp is true, implications when
   * it is false.
   */
  def modify_if_fun(leftp:Boolean)(phi0 : Expr, restseq : Seq, devinfo : Devinfo) : List[Expr] = {
    // A formula that is not a WPFma makes this cast throw, so WPFmap has to be checked first, as
    // if_pred does.
    val phi = phi0.asInstanceOf[WPFma]
    val alpha = phi.leading_seq_stm_phi
    // Gives each generated Throw0 the then branch's type, so the throw can stand where the if
    // stood.
    val then_type = alpha.prog1.typ
    alpha.bxp match  {
      case testExpr : Expr => {
        val testdelta = testExpr.delta
        val newThen = phi.repl_leading_stm_wpfma(Some(alpha.prog1))
        // With addSkipEevenWhenNoElse on, prog2 is used even when there is no else branch.
        // Otherwise optprog2 is passed, which may be None.
        val newElse = phi.repl_leading_stm_wpfma(if (devinfo.devinfosysinfo.sysoptions.addSkipEevenWhenNoElse)Some(alpha.prog2) else alpha.optprog2)
        if(leftp) {
          val test_epsilon = testExpr.deltaEpsilon._2
          // One formula per (op, condition) pair from deltaEpsilon, with the if replaced by a
          // throw of op.
          val throw_list =  test_epsilon.map({case (thrownop, exceptionphi) =>
            val newThrow0 = new Throw0(thrownop, then_type)
            val throw_progfma = phi.repl_leading_stm_wpfma(Some(newThrow0))
            FormulaFct.mk_t_f_con(exceptionphi,throw_progfma)                                })
          // With one exception pair this gives three formulas: (b ∧ δ) ∧ then, (¬b ∧ δ) ∧ else,
          // and cond ∧ throw.
          List(mkcon(FormulaFct.mk_t_f_con(testExpr, testdelta), newThen), mkcon(FormulaFct.mk_t_f_con(mkneg(testExpr), testdelta), newElse)) ::: throw_list

        }
        else {
          // Same case split as the left side, with each case an implication: (b ∧ δ) → then, (¬b ∧
          // δ) → else, cond → throw.
          val test_epsilon = testExpr.deltaEpsilon._2
          val throw_list =  test_epsilon.map({case (thrownop, exceptionphi) =>
            val newThrow0 = new Throw0(thrownop, then_type)
            val throw_progfma = phi.repl_leading_stm_wpfma(Some(newThrow0))
            FormulaFct.mk_t_f_imp(exceptionphi, throw_progfma)                               })
          List(mkimp(FormulaFct.mk_t_f_con(testExpr, testdelta), newThen), mkimp(FormulaFct.mk_t_f_con(mkneg(testExpr), testdelta), newElse)) ::: throw_list
        }
      }
      // A non-Expr test raises a Typeerror.
      case _ => throw Typeerror(Prettyprint.xformat("Error in 'modify_if_fun': If-test should be an Expr but is ~A", alpha.bxp))
    }
  }

  /**
   * Keeps only the then branch; leftp has no effect, so both sides share this function.
   */
  def modify_if_pos_fun(leftp:Boolean): (Expr, Seq, Devinfo) => List[Expr] = (phi0 : Expr, restseq : Seq, devinfo : Devinfo) => {
    val phi = phi0.asInstanceOf[WPFma]; val alpha = phi.leading_seq_stm_phi
    val newThen = phi.repl_leading_stm_wpfma(Some(alpha.prog1))

    List(newThen) }

  //if positive  as a derived rule
  def if_r_pos_rule_arg(x0:Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo, x4: Rulearg): Ruleresult =
    // Rewrites the chosen right formula into its then branch without splitting the goal.
    gen_r_rule_arg_nosplit("if positive right",modify_if_pos_fun(false))(x0,x1,x2,x3,x4)

  def if_r_pos_rule(x0:Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo): Ruleresult =
    // dlIfPredGen(true) is the test this rule runs with, so the rule builds on a test of b
    // together with its delta.
    gen_rule_right_testres("if positive right",dlIfPredGen(true),if_r_pos_rule_arg)(x0, x1, x2, x3)

  def if_r_pos_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg) : Testresult =
    gen_test_arg_right_testres(dlIfPredGen(true))(x0, x1, x2, x3)

  def if_r_pos_test(x0: Seq, x1: Goalinfo, x2: Devinfo) : Testresult =
    gen_test_right_testres(dlIfPredGen(true))(x0, x1, x2)

  /**
   * The update step of each if rule in this object calls generic_update_fun.
   */
  def update_if_r_pos_rule(x0: Tree, x1: Goalinfo, x2: Rulerestarg) : List[Goalinfo] =
    generic_update_fun(x0, x1, x2)

  def if_l_pos_rule_arg(x0:Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo, x4: Rulearg): Ruleresult =
    gen_l_rule_arg_nosplit("if positive left",modify_if_pos_fun(true))(x0,x1,x2,x3,x4)

  def if_l_pos_rule(x0:Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo): Ruleresult =
    gen_rule_left_testres("if positive left",dlIfPredGen(true),if_l_pos_rule_arg)(x0, x1, x2, x3)

  def if_l_pos_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg) : Testresult =
    gen_test_arg_left_testres(dlIfPredGen(true))(x0, x1, x2, x3)

  def if_l_pos_test(x0: Seq, x1: Goalinfo, x2: Devinfo) : Testresult =
    gen_test_left_testres(dlIfPredGen(true))(x0, x1, x2)

  def update_if_l_pos_rule(x0: Tree, x1: Goalinfo, x2: Rulerestarg) : List[Goalinfo] =
    generic_update_fun(x0, x1, x2)

  //if negative
  def modify_if_neg_fun(leftp:Boolean): (Expr, Seq, Devinfo) => List[Expr] = (phi0 : Expr, restseq : Seq, devinfo : Devinfo) => {
    // Keeps only the else branch and chooses prog2 or optprog2 by the same option as
    // modify_if_fun.
    val phi = phi0.asInstanceOf[WPFma]; val alpha = phi.leading_seq_stm_phi
    val newElse = phi.repl_leading_stm_wpfma(if (devinfo.devinfosysinfo.sysoptions.addSkipEevenWhenNoElse)Some(alpha.prog2) else alpha.optprog2)

    List( newElse) }

  //if negative  as a derived rule
  def if_r_neg_rule_arg(x0:Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo, x4: Rulearg): Ruleresult =
    // Counterpart of the positive rule; its test is dlIfPredGen(false), which works on ¬b.
    gen_r_rule_arg_nosplit("if negative right",modify_if_neg_fun(false))(x0,x1,x2,x3,x4)

  def if_r_neg_rule(x0:Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo): Ruleresult =
    gen_rule_right_testres("if negative right",dlIfPredGen(false),if_r_neg_rule_arg)(x0, x1, x2, x3)

  def if_r_neg_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg) : Testresult =
    gen_test_arg_right_testres(dlIfPredGen(false))(x0, x1, x2, x3)

  def if_r_neg_test(x0: Seq, x1: Goalinfo, x2: Devinfo) : Testresult =
    gen_test_right_testres(dlIfPredGen(false))(x0, x1, x2)

  def update_if_r_neg_rule(x0: Tree, x1: Goalinfo, x2: Rulerestarg) : List[Goalinfo] =
    generic_update_fun(x0, x1, x2)

  def if_l_neg_rule_arg(x0:Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo, x4: Rulearg): Ruleresult =
    gen_l_rule_arg_nosplit("if negative left",modify_if_neg_fun(true))(x0,x1,x2,x3,x4)

  def if_l_neg_rule(x0:Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo): Ruleresult =
    gen_rule_left_testres("if negative left",dlIfPredGen(false),if_l_neg_rule_arg)(x0, x1, x2, x3)

  def if_l_neg_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg) : Testresult =
    gen_test_arg_left_testres(dlIfPredGen(false))(x0, x1, x2, x3)

  def if_l_neg_test(x0: Seq, x1: Goalinfo, x2: Devinfo) : Testresult =
    gen_test_left_testres(dlIfPredGen(false))(x0, x1, x2)

  def update_if_l_neg_rule(x0: Tree, x1: Goalinfo, x2: Rulerestarg) : List[Goalinfo] =
    generic_update_fun(x0, x1, x2)

  //if rules
  def if_r_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg) : Testresult =
    // The full if rules test with if_pred alone. No condition is checked, since every case is kept
    // as its own formula.
    gen_test_arg_right(if_pred)(x0, x1, x2, x3)

  def if_l_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg) : Testresult =
    gen_test_arg_left(if_pred)(x0, x1, x2, x3)

  def if_r_test(x0: Seq, x1: Goalinfo, x2: Devinfo) : Testresult =
    gen_test_right(if_pred)(x0, x1, x2)

  def if_l_test(x0: Seq, x1: Goalinfo, x2: Devinfo) : Testresult =
    gen_test_left(if_pred)(x0, x1, x2)



  /**
   * Uses modify_if_fun(false), so the right formula becomes implications, one per case.
   */
  def if_r_rule_arg(x0:Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo, x4: Rulearg): Ruleresult =
    gen_r_rule_arg_nosplit("if right",modify_if_fun(false))(x0,x1,x2,x3,x4)

  def if_l_rule_arg(x0:Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo, x4: Rulearg): Ruleresult =
    gen_l_rule_arg_nosplit("if left",modify_if_fun(true))(x0,x1,x2,x3,x4)

  def if_r_rule(x0:Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo): Ruleresult =
    // Takes the formula given by if_pred and hands it to if_r_rule_arg.
    gen_rule_right("if right",if_pred,if_r_rule_arg)(x0, x1, x2, x3)

  def if_l_rule(x0:Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo): Ruleresult =
    gen_rule_left("if left",if_pred,if_l_rule_arg)(x0, x1, x2, x3)

  def update_if_r_rule(x0: Tree, x1: Goalinfo, x2: Rulerestarg) : List[Goalinfo] =
    generic_update_fun(x0, x1, x2)

  def update_if_l_rule(x0: Tree, x1: Goalinfo, x2: Rulerestarg) : List[Goalinfo] =
    generic_update_fun(x0, x1, x2)
}
