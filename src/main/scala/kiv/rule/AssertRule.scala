package kiv.rule

import kiv.expr.{Expr, WPFma, Boxe, Diae, Sdiae, PExpr, FormulaFct}
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Tree, TreeConstrs, Text}
import kiv.prog.{Annotated, Labeled3}
import kiv.rule.RuleGenerator.{RuleArgFun, getFmaPos, generic_update_fun}
import kiv.rule.RuleGenerator.{gen_test_arg_right, gen_test_right, gen_test_arg_left, gen_test_left}
import kiv.util.{Basicfuns, Typeerror}
import kiv.prog.SpecAssertions

object AssertRule {
  /**
   * Delegates to the shared generic updater; the assert rules themselves are registered with
   * assert_update_fun through update_assert_r_rule and update_assert_l_rule.
   */
  def update(tree: Tree, goalinfo : Goalinfo, restargs: Rulerestarg): List[Goalinfo] = {
    generic_update_fun(tree, goalinfo, restargs)
  }

  /**
   * Holds only when the formula is a WPFma whose leading statement carries assertions, and at
   * least one of those that are in scope for the current proof and unit is a cut assertion; every
   * other formula yields false.
   */
  def assert_pred (e : Expr, devinfo : Devinfo) : Boolean = {
    if (e.WPFmap()) {
      val stm = e.leading_seq_stm_phi
      val sysinfo = devinfo.devinfosysinfo
      val unitname = sysinfo.sysunitname.name
      // Annotated statements carry their assertion list directly, while labelled calls look theirs
      // up from the specification by label, procedure and substitution.
      val assertions = stm match {
        case a: Annotated => a.assertionlist
        case l: Labeled3  => SpecAssertions.specassertionsforlabel (l.label, l.proc, l.substlist, devinfo)
        case _            => List()
      }
      val (matchingAssertions, _) = AnnotationRule.getAssertionsInScope(devinfo.devinfosysinfo.proofname,
                                                                        unitname,
                                                                        assertions,
                                                                        false)
      if (matchingAssertions.exists(a => a.anycutassertp)) return true
    }
    false
  }

  /**
   * Turns one WPFma into two formulas and reports whether any cut assertion is an establish
   * assertion, which tells gen_assert_rule_arg how to shape the second premise.
   */
  def modify_assert_fun(leftp : Boolean)(phi0 : Expr, restseq : Seq, devinfo : Devinfo)
                : (List[Expr], Boolean) = {
    val phi = phi0.asInstanceOf[WPFma]
    val leading = phi.leading_seq_stm_phi
    val sysinfo = devinfo.devinfosysinfo
    val unitname = sysinfo.sysunitname.name

    // Only an Annotated leading statement is handled here; any other statement, including a
    // Labeled3, throws Basicfuns.fail.
    val (allassertions, optprog) = leading match {
      case a : Annotated => (a.assertionlist, a.optProg)
      case _ => {
        // assert rules should not be applied in this case
        throw Basicfuns.fail
      }
    }

    val (assertions, _) = AnnotationRule.getAssertionsInScope (sysinfo.proofname,
                                                               unitname,
                                                               allassertions,
                                                               false)
    // Assume assertions are only taken as hypotheses, and every remaining in-scope assertion is
    // treated as a cut that must be shown.
    val (assumes, cuts) = assertions.partition (a => a.assumeassertp)

    val assertfma = FormulaFct.mk_t_f_conjunction (for (c <- cuts) yield c.cutfma)
    val doestablish = cuts.exists (a => a.establishassertp)

    val assumefma = FormulaFct.mk_t_f_conjunction (for (c <- assumes) yield c.cutfma)
    // Without an inner program the leading statement is dropped; otherwise it is replaced by the
    // annotated program, for box, diamond and strong diamond alike.
    val newphi = if (optprog == None) phi.repl_leading_stm_wpfma(None) else phi match {
      case Boxe (p, fma, excs) => phi.repl_leading_stm_wpfma(optprog)
      case Diae (p, fma, excs) => phi.repl_leading_stm_wpfma(optprog)
      case Sdiae (p, fma, excs) => phi.repl_leading_stm_wpfma(optprog)
    }

    // For assume A and cuts C1, C2, the right variant yields A -> C1 ∧ C2 and (A ∧ C1 ∧ C2) ->
    // newphi, while the left variant yields A ∧ ¬(C1 ∧ C2) and A ∧ newphi.
    val newphis = if (leftp)
      List(FormulaFct.mk_t_f_con (assumefma, FormulaFct.mk_t_f_neg (assertfma)),
        FormulaFct.mk_t_f_con (assumefma, newphi))
    else
      List(FormulaFct.mk_t_f_imp (assumefma, assertfma),
        FormulaFct.mk_t_f_imp (FormulaFct.mk_t_f_con (assumefma, assertfma), newphi))

    (newphis, doestablish)
  }

  /**
   * These testers all apply assert_pred, either at a position given in the rule argument or
   * searching one side of the sequent.
   */
  def assert_r_test_arg (x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) =
    gen_test_arg_right (assert_pred) (x0, x1, x2, x3)

  def assert_l_test_arg (x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) =
    gen_test_arg_left (assert_pred) (x0, x1, x2, x3)
  
  def assert_r_test (x0 : Seq, x1 : Goalinfo, x2 : Devinfo) = 
    gen_test_right (assert_pred) (x0, x1, x2)
   
  def assert_l_test (x0 : Seq, x1 : Goalinfo, x2 : Devinfo ) = 
    gen_test_left (assert_pred) (x0, x1, x2)

  /**
   * Selects the formula at the chosen position and builds one premise per new formula by putting
   * it in that position. In the establish case the second premise is a sequent holding only phi2,
   * on the same side as the original formula.
   */
  def gen_assert_rule_arg (loc : Fmaloc, ruleName : String, modifyFun : (Expr, Seq, Devinfo) => (List[Expr], Boolean)) : RuleArgFun =
    (seq : Seq, goalinfo :  Goalinfo, testresult: Testresult, devinfo : Devinfo, rulearg : Rulearg) => {
      val fma_pos = getFmaPos (loc, rulearg)
      val old_expr = seq.select_fpos (fma_pos)
      val (new_exprs, doestablish) = modifyFun (old_expr, seq.remove_fpos (fma_pos), devinfo)
      // when establishing, the second premise holds only the assertion to prove
      val prems = if (doestablish) new_exprs match {
          case List(phi1, phi2) =>
            List (seq.repl (fma_pos, phi1),
                  if (loc.leftlocp) Seq (List(phi2), List()) else Seq (List(), List(phi2)))
        }
        else for (phi <- new_exprs) yield seq.repl (fma_pos, phi)
      // The Fmaposrestarg stores the position so that assert_update_fun can later find which
      // formula info to keep.
      val newtree = TreeConstrs.mkvtree (seq, prems, Text(ruleName))
      new Ruleresult(ruleName, newtree, Refineredtype, rulearg, new Fmaposrestarg (fma_pos), testresult)
    }

  /**
   * The right rule passes false and the left rule passes true, which selects the implication or
   * the conjunction form in modify_assert_fun.
   */
  def assert_r_rule_arg (x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) =
    gen_assert_rule_arg (Rightloc, "assert right", ((phi0 : Expr, restseq : Seq, devinfo : Devinfo) =>
    modify_assert_fun (false) (phi0, restseq, devinfo))) (x0, x1, x2, x3, x4)
  
  def assert_l_rule_arg (x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) = 
    gen_assert_rule_arg (Leftloc, "assert left", ((phi0 : Expr, restseq : Seq, devinfo : Devinfo) =>
    modify_assert_fun (true) (phi0, restseq, devinfo))) (x0, x1, x2, x3, x4)

  def assert_r_rule (x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) =
    RuleGenerator.gen_rule_right ("assert right", assert_pred , assert_r_rule_arg) (x0, x1, x2, x3)
  def assert_l_rule (x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) =
    RuleGenerator.gen_rule_left ("assert left", assert_pred , assert_l_rule_arg) (x0, x1, x2, x3)

  /**
   * Infers the establish case from a second premise that holds exactly one formula, and rejects it
   * if that formula sits on the side opposite to the rule's position.
   */
  def assert_update_fun(tree: Tree, info : Goalinfo, rest: Rulerestarg) = {
    val thePos = rest.thefmaposrestarg
    val prem2 = tree.prems(1)
    val doestablish = prem2.ant.length + prem2.suc.length == 1
    if (doestablish && thePos.theloc.leftlocp != (prem2.ant.length == 1)) {
        throw Typeerror("Ilegal second premise of assert rule")
    }
    // Premise positions are 1-based, so the info of the original formula is read at thepos-1. Only
    // the second premise of an establish step keeps just that info; every other premise rotates
    // it.
    def new_info(n : Int) = {
      val goalinfo = if (n != 2 || !doestablish) info.rotate_info (List(thePos))
        else if (thePos.theloc.leftlocp) 
          info.copy (antfmainfos = List (info.antfmainfos(thePos.thepos-1)),
                     sucfmainfos = List())
          else info.copy (antfmainfos = List (),
                     sucfmainfos = List (info.sucfmainfos(thePos.thepos-1)))
      goalinfo.setFromrule(n)
    }
    // Builds one goal info per premise, numbered from 1.
    for (n <- List.range(1, (tree.prems.length)+1)) yield new_info(n)
  }

  /**
   * The left and right rules share the same update logic, because the side is read from the stored
   * position.
   */
  def update_assert_r_rule(x0: Tree, x1 : Goalinfo, x2: Rulerestarg) = 
    assert_update_fun (x0, x1, x2)
  def update_assert_l_rule(x0: Tree, x1 : Goalinfo, x2: Rulerestarg) = 
    assert_update_fun (x0, x1, x2)
}
