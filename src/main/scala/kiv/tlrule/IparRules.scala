/*
 * Defines proof rules for a formula whose leading statement is an interleaved parallel program, on
 * either side of a sequent. Each of the four rule families pairs a predicate that selects formulas
 * with a modify function that rebuilds the leading statement with precedence PrecLeft and with
 * PrecRight. Thin wrappers pass these to RuleGenerator's test, rule, rule-arg and update builders.
 * The ipar families pass true as the flag to intparp and mkintpar, and the nfipar families pass
 * false. Non-split families return one disjunction of the two rebuilt formulas, while split
 * families return them as two formulas; which family matches depends on the side and on
 * phi.varprogexprp.
 */
package kiv.tlrule

import kiv.expr.Expr
import kiv.kivstate.Devinfo
import kiv.proof._
import kiv.rule._
import kiv.prog._
import kiv.util.Basicfuns
import scala.collection.immutable.List
import kiv.expr.Exprfuns

/**
 * Holds no fields. Each member either decides whether a rule applies or builds the new formulas,
 * and it leaves walking the sequent and building the proof step to RuleGenerator.
 */
object IparRules {

  /* Interleaving parallel: tl ipar */
  def tl_ipar_pred(leftp: Boolean): (Expr, Devinfo) => Boolean =
    (phi: Expr, devinfo: Devinfo) =>
      (leftp != phi.varprogexprp &&
        Basicfuns.orl(phi.leading_stm_tlphi.intparp(true, PrecSame), false))
  /**
   * The left predicate of tl ipar accepts a formula only if phi.varprogexprp is false and
   * Basicfuns.orl holds for intparp(true, PrecSame) on the leading statement. Example: if
   * varprogexprp is true, then true != true fails, so the left side is left to
   * tl_ipar_split_pred_l.
   */
  def tl_ipar_pred_l(expr: Expr, devinfo: Devinfo): Boolean = tl_ipar_pred(true)(expr, devinfo)
  /**
   * The right counterpart binds leftp to false, so it needs varprogexprp to be true.
   */
  def tl_ipar_pred_r(expr: Expr, devinfo: Devinfo): Boolean = tl_ipar_pred(false)(expr, devinfo)

  /**
   * Reads lbl1, prog1, lbl2 and prog2 of the leading statement and builds two copies of phi. Each
   * copy keeps the labels, programs and flag true, but one has precedence PrecLeft and the other
   * PrecRight. Returns them as a one-element list holding their disjunction. It relies on the
   * predicate having accepted phi, because it reads these fields without checking the statement's
   * kind.
   */
  def modify_tl_ipar_fun(phi: Expr, restseq: Seq, devinfo: Devinfo): List[Expr] = {
    val iparstm = phi.leading_stm_tlphi
    val alpha1 =
      phi.repl_leading_stm_phi(Some(ProgConstrs.mkintpar(iparstm.lbl1, iparstm.prog1, iparstm.lbl2, iparstm.prog2, true,  PrecLeft)), true)
    val alpha2 =
      phi.repl_leading_stm_phi(Some(ProgConstrs.mkintpar(iparstm.lbl1, iparstm.prog1, iparstm.lbl2, iparstm.prog2, true,  PrecRight)), true)
    List(Exprfuns.mkdis(alpha1, alpha2))
  }

  /**
   * The four test wrappers only bind the side's predicate into RuleGenerator's generic left or
   * right test. The _arg variants also pass a Rulearg through.
   */
  def tl_ipar_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg) =
    RuleGenerator.gen_test_arg_right(tl_ipar_pred_r)(seq, goalinfo, devinfo, rulearg)
  def tl_ipar_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg) =
    RuleGenerator.gen_test_arg_left(tl_ipar_pred_l)(seq, goalinfo, devinfo, rulearg)
  def tl_ipar_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo) =
    RuleGenerator.gen_test_right(tl_ipar_pred_r)(seq, goalinfo, devinfo)
  def tl_ipar_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo) =
    RuleGenerator.gen_test_left(tl_ipar_pred_l)(seq, goalinfo, devinfo)
  /**
   * Passes the same rule name used by tl_ipar_r_rule, together with modify_tl_ipar_fun, whose
   * result is a single disjunction.
   */
  def tl_ipar_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo, rulearg: Rulearg) =
    RuleGenerator.gen_r_rule_arg_nosplit("tl ipar right", modify_tl_ipar_fun _)(seq, goalinfo, testresult, devinfo, rulearg)
  def tl_ipar_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo, rulearg: Rulearg) =
    RuleGenerator.gen_l_rule_arg_nosplit("tl ipar left", modify_tl_ipar_fun _)(seq, goalinfo, testresult, devinfo, rulearg)
  /**
   * The full rule hands RuleGenerator the rule name, the predicate and the matching rule-arg
   * function. The left and right versions differ only in these arguments and in the generator they
   * call.
   */
  def tl_ipar_r_rule(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_right("tl ipar right", tl_ipar_pred_r _, tl_ipar_r_rule_arg _)(seq, goalinfo, testresult, devinfo)
  def tl_ipar_l_rule(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_left("tl ipar left", tl_ipar_pred_l _, tl_ipar_l_rule_arg _)(seq, goalinfo, testresult, devinfo)
  /**
   * Both update functions are identical and defer to generic_update_fun, with no ipar-specific
   * logic.
   */
  def update_tl_ipar_r_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, rulerestarg)
  def update_tl_ipar_l_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, rulerestarg)

  /* tl ipar split */
  def tl_ipar_split_pred(leftp: Boolean): (Expr, Devinfo) => Boolean =
    (phi: Expr, devinfo: Devinfo) =>
      (leftp == phi.varprogexprp &&
        Basicfuns.orl(phi.leading_stm_tlphi.intparp(true, PrecSame), false))
  /**
   * The split predicates compare with == instead of !=. The left one therefore needs varprogexprp
   * to be true and the right one needs it false, which are exactly the cases the tl ipar
   * predicates reject under the same intparp(true, PrecSame) check.
   */
  def tl_ipar_split_pred_r(expr: Expr, devinfo: Devinfo): Boolean = tl_ipar_split_pred(false)(expr, devinfo)
  def tl_ipar_split_pred_l(expr: Expr, devinfo: Devinfo): Boolean = tl_ipar_split_pred(true)(expr, devinfo)

  /**
   * Builds the same PrecLeft and PrecRight copies as modify_tl_ipar_fun, but returns them as two
   * list elements instead of one disjunction.
   */
  def modify_tl_ipar_split_fun(phi: Expr, restseq: Seq, devinfo: Devinfo): List[Expr] = {
    val iparstm = phi.leading_stm_tlphi
    val alpha1 =
      phi.repl_leading_stm_phi(Some(ProgConstrs.mkintpar(iparstm.lbl1, iparstm.prog1, iparstm.lbl2, iparstm.prog2, true,  PrecLeft)), true)
    val alpha2 =
      phi.repl_leading_stm_phi(Some(ProgConstrs.mkintpar(iparstm.lbl1, iparstm.prog1, iparstm.lbl2, iparstm.prog2, true,  PrecRight)), true)
    List(alpha1, alpha2)
  }

  /**
   * Same wiring as the tl ipar tests, with the split predicates substituted.
   */
  def tl_ipar_split_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg) =
    RuleGenerator.gen_test_arg_right(tl_ipar_split_pred_r)(seq, goalinfo, devinfo, rulearg)
  def tl_ipar_split_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg) =
    RuleGenerator.gen_test_arg_left(tl_ipar_split_pred_l)(seq, goalinfo, devinfo, rulearg)
  def tl_ipar_split_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo) =
    RuleGenerator.gen_test_right(tl_ipar_split_pred_r)(seq, goalinfo, devinfo)
  def tl_ipar_split_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo) =
    RuleGenerator.gen_test_left(tl_ipar_split_pred_l)(seq, goalinfo, devinfo)
  /**
   * Uses the same nosplit generator as tl ipar; only the rule name and the modify function differ.
   */
  def tl_ipar_split_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo, rulearg: Rulearg) =
    RuleGenerator.gen_r_rule_arg_nosplit("tl ipar split right", modify_tl_ipar_split_fun _)(seq, goalinfo, testresult, devinfo, rulearg)
  def tl_ipar_split_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo, rulearg: Rulearg) =
    RuleGenerator.gen_l_rule_arg_nosplit("tl ipar split left", modify_tl_ipar_split_fun _)(seq, goalinfo, testresult, devinfo, rulearg)
  /**
   * Uses the split predicate together with the split rule-arg function, under the rule name given
   * in the rule-arg call.
   */
  def tl_ipar_split_r_rule(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_right("tl ipar split right", tl_ipar_split_pred_r _, tl_ipar_split_r_rule_arg _)(seq, goalinfo, testresult, devinfo)
  def tl_ipar_split_l_rule(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_left("tl ipar split left", tl_ipar_split_pred_l _, tl_ipar_split_l_rule_arg _)(seq, goalinfo, testresult, devinfo)
  /**
   * Identical to the other update functions.
   */
  def update_tl_ipar_split_r_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, rulerestarg)
  def update_tl_ipar_split_l_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, rulerestarg)


  /* tl nfipar */
  def tl_nfipar_pred(leftp: Boolean): (Expr, Devinfo) => Boolean =
    (phi: Expr, devinfo: Devinfo) =>
      (leftp != phi.varprogexprp &&
        Basicfuns.orl(phi.leading_stm_tlphi.intparp(false, PrecSame), false))
  /**
   * The nfipar predicates follow the tl ipar pattern (!= against varprogexprp) but pass false as
   * intparp's flag.
   */
  def tl_nfipar_pred_l(expr: Expr, devinfo: Devinfo): Boolean = tl_nfipar_pred(true)(expr, devinfo)
  def tl_nfipar_pred_r(expr: Expr, devinfo: Devinfo): Boolean = tl_nfipar_pred(false)(expr, devinfo)

  /**
   * Works like modify_tl_ipar_fun, except that mkintpar receives flag false, the same flag
   * tl_nfipar_pred checks. The result is one disjunction of the PrecLeft and PrecRight copies.
   */
  def modify_tl_nfipar_fun(phi: Expr, restseq: Seq, devinfo: Devinfo): List[Expr] = {
    val nfiparstm = phi.leading_stm_tlphi
    val alpha1 =
      phi.repl_leading_stm_phi(Some(ProgConstrs.mkintpar(nfiparstm.lbl1, nfiparstm.prog1, nfiparstm.lbl2, nfiparstm.prog2, false,  PrecLeft)), true)
    val alpha2 =
      phi.repl_leading_stm_phi(Some(ProgConstrs.mkintpar(nfiparstm.lbl1, nfiparstm.prog1, nfiparstm.lbl2, nfiparstm.prog2, false,  PrecRight)), true)
    List(Exprfuns.mkdis(alpha1, alpha2))
  }

  /**
   * Binds the nfipar predicates into the generic tests exactly as the ipar tests do.
   */
  def tl_nfipar_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg) =
    RuleGenerator.gen_test_arg_right(tl_nfipar_pred_r)(seq, goalinfo, devinfo, rulearg)
  def tl_nfipar_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg) =
    RuleGenerator.gen_test_arg_left(tl_nfipar_pred_l)(seq, goalinfo, devinfo, rulearg)
  def tl_nfipar_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo) =
    RuleGenerator.gen_test_right(tl_nfipar_pred_r)(seq, goalinfo, devinfo)
  def tl_nfipar_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo) =
    RuleGenerator.gen_test_left(tl_nfipar_pred_l)(seq, goalinfo, devinfo)
  /**
   * Passes modify_tl_nfipar_fun, so the rewrite yields one formula.
   */
  def tl_nfipar_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo, rulearg: Rulearg) =
    RuleGenerator.gen_r_rule_arg_nosplit("tl nfipar right", modify_tl_nfipar_fun _)(seq, goalinfo, testresult, devinfo, rulearg)
  def tl_nfipar_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo, rulearg: Rulearg) =
    RuleGenerator.gen_l_rule_arg_nosplit("tl nfipar left", modify_tl_nfipar_fun _)(seq, goalinfo, testresult, devinfo, rulearg)
  /**
   * Combines the nfipar name, predicate and rule-arg function for each side.
   */
  def tl_nfipar_r_rule(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_right("tl nfipar right", tl_nfipar_pred_r _, tl_nfipar_r_rule_arg _)(seq, goalinfo, testresult, devinfo)
  def tl_nfipar_l_rule(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_left("tl nfipar left", tl_nfipar_pred_l _, tl_nfipar_l_rule_arg _)(seq, goalinfo, testresult, devinfo)
  /**
   * Defers to generic_update_fun like every other update here.
   */
  def update_tl_nfipar_r_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, rulerestarg)
  def update_tl_nfipar_l_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, rulerestarg)

  /* tl nfipar split*/
  def tl_nfipar_split_pred(leftp: Boolean): (Expr, Devinfo) => Boolean =
    (phi: Expr, devinfo: Devinfo) =>
      (leftp == phi.varprogexprp &&
        Basicfuns.orl(phi.leading_stm_tlphi.intparp(false, PrecSame), false))
  /**
   * Compares with ==, so the left needs varprogexprp to be true and the right needs it false,
   * using flag false as tl_nfipar_pred does.
   */
  def tl_nfipar_split_pred_r(expr: Expr, devinfo: Devinfo): Boolean = tl_nfipar_split_pred(false)(expr, devinfo)
  def tl_nfipar_split_pred_l(expr: Expr, devinfo: Devinfo): Boolean = tl_nfipar_split_pred(true)(expr, devinfo)

  /**
   * Returns the PrecLeft and PrecRight copies, both built with flag false, as two separate list
   * elements.
   */
  def modify_tl_nfipar_split_fun(phi: Expr, restseq: Seq, devinfo: Devinfo): List[Expr] = {
    val nfiparstm = phi.leading_stm_tlphi
    val alpha1 =
      phi.repl_leading_stm_phi(Some(ProgConstrs.mkintpar(nfiparstm.lbl1, nfiparstm.prog1, nfiparstm.lbl2, nfiparstm.prog2, false,  PrecLeft)), true)
    val alpha2 =
      phi.repl_leading_stm_phi(Some(ProgConstrs.mkintpar(nfiparstm.lbl1, nfiparstm.prog1, nfiparstm.lbl2, nfiparstm.prog2, false,  PrecRight)), true)
    List(alpha1, alpha2)
  }

  /**
   * Same wiring as the other tests, with the nfipar split predicates.
   */
  def tl_nfipar_split_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg) =
    RuleGenerator.gen_test_arg_right(tl_nfipar_split_pred_r)(seq, goalinfo, devinfo, rulearg)
  def tl_nfipar_split_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg) =
    RuleGenerator.gen_test_arg_left(tl_nfipar_split_pred_l)(seq, goalinfo, devinfo, rulearg)
  def tl_nfipar_split_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo) =
    RuleGenerator.gen_test_right(tl_nfipar_split_pred_r)(seq, goalinfo, devinfo)
  def tl_nfipar_split_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo) =
    RuleGenerator.gen_test_left(tl_nfipar_split_pred_l)(seq, goalinfo, devinfo)
  /**
   * Uses the nosplit generator with modify_tl_nfipar_split_fun and its two-element result.
   */
  def tl_nfipar_split_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo, rulearg: Rulearg) =
    RuleGenerator.gen_r_rule_arg_nosplit("tl nfipar split right", modify_tl_nfipar_split_fun _)(seq, goalinfo, testresult, devinfo, rulearg)
  def tl_nfipar_split_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo, rulearg: Rulearg) =
    RuleGenerator.gen_l_rule_arg_nosplit("tl nfipar split left", modify_tl_nfipar_split_fun _)(seq, goalinfo, testresult, devinfo, rulearg)
  /**
   * Combines the nfipar split name, predicate and rule-arg function for each side.
   */
  def tl_nfipar_split_r_rule(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_right("tl nfipar split right", tl_nfipar_split_pred_r _, tl_nfipar_split_r_rule_arg _)(seq, goalinfo, testresult, devinfo)
  def tl_nfipar_split_l_rule(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_left("tl nfipar split left", tl_nfipar_split_pred_l _, tl_nfipar_split_l_rule_arg _)(seq, goalinfo, testresult, devinfo)
  /**
   * Identical to the other update functions.
   */
  def update_tl_nfipar_split_r_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, rulerestarg)
  def update_tl_nfipar_split_l_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, rulerestarg)
}
