/*
 * Provides sequent rules for formulas whose leading statement is a program choice, in two kinds:
 * or* (tested by itlporp) and or (tested by porp). Each kind has a plain variant and a split
 * variant, and each variant has a left and a right form. The plain or* variant adds one
 * disjunction of both outcomes to the goal, and both split variants add the two outcomes as
 * separate formulas. For every rule, a side-specific predicate selects the formula, the test
 * functions pass that predicate to the generic test builders, and the rule functions pass the
 * predicate and a matching *_rule_arg to the generic rule builders. The plain or variant prefixes
 * each branch with Skip and builds its premise through gen_tlrule_arg.
 */
package kiv.tlrule

import kiv.expr._
import kiv.expr.Exprfuns._
import kiv.kivstate.Devinfo
import kiv.prog._
import kiv.util.Basicfuns.orl
import kiv.proof._
import kiv.rule._
import kiv.rule.RuleGenerator._
import TLRuleGenerator._

object PorRule {

  /*********************************************************************************************************
   * or*: the leading statement is replaced by each of its two branches,
   * the results are joined into one disjunction.
   *********************************************************************************************************/

    def tl_itlpor_pred(leftp : Boolean) = (phi : Expr,devinfo : Devinfo) => {
      (leftp^phi.varprogexprp) && orl(phi.leading_stm_tlphi.itlporp,false)
    }
    /**
     * The XOR with the side flag makes the left form match only formulas whose varprogexprp is
     * false and the right form match only those where it is true; for example, leftp=true and
     * varprogexprp=false give true^false = true. The leading-statement test goes through orl with
     * false as its second argument.
     */
    def tl_itlpor_pred_l(x0 : Expr, x1 : Devinfo) : Boolean = tl_itlpor_pred(true)(x0, x1)
    def tl_itlpor_pred_r(x0 : Expr, x1 : Devinfo) : Boolean = tl_itlpor_pred(false)(x0, x1)

  /**
   * Reads the leading statement once and rebuilds phi twice, putting prog1 and then prog2 in its
   * place with the same true flag. It returns a one-element list holding their disjunction, so
   * only one formula enters the goal.
   */
  def modify_tl_itlpor_fun(phi : Expr,restseq : Seq,devinfo : Devinfo) : List[Expr] = {
    //	"TL or* right"
    val porstm = phi.leading_stm_tlphi
    val alpha1 = phi.repl_leading_stm_phi(Some(porstm.prog1),true)
    val alpha2 = phi.repl_leading_stm_phi(Some(porstm.prog2),true)
    List(mkdis(alpha1,alpha2))
  }

  /**
   * The *_test_arg forms take a Rulearg naming the formula, while the plain *_test forms below
   * leave the choice to the generic builders; both forms apply the same side-specific predicate.
   */
  def tl_itlpor_r_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    gen_test_arg_right(tl_itlpor_pred_r)(x0, x1, x2, x3)
  def tl_itlpor_l_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    gen_test_arg_left(tl_itlpor_pred_l)(x0, x1, x2, x3)

  def tl_itlpor_r_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    gen_test_right(tl_itlpor_pred_r)(x0, x1, x2)
  def tl_itlpor_l_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    gen_test_left(tl_itlpor_pred_l)(x0, x1, x2)

  /**
   * Both sides reuse modify_tl_itlpor_fun, and only the builder and the rule name differ, so any
   * change to the rewrite affects left and right alike.
   */
  def tl_itlpor_r_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    gen_r_rule_arg_nosplit("tl or* right",modify_tl_itlpor_fun)(x0, x1, x2, x3, x4)
  def tl_itlpor_l_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    gen_l_rule_arg_nosplit("tl or* left",modify_tl_itlpor_fun)(x0, x1, x2, x3, x4)

  /**
   * The predicate is passed again together with the *_rule_arg function, so each side must pair
   * its own predicate with its own rule_arg.
   */
  def tl_itlpor_r_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    gen_rule_right("tl or* right",tl_itlpor_pred_r,tl_itlpor_r_rule_arg)(x0, x1, x2, x3)
  def tl_itlpor_l_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    gen_rule_left("tl or* left",tl_itlpor_pred_l,tl_itlpor_l_rule_arg)(x0, x1, x2, x3)

  /**
   * Every update function in this object passes its arguments unchanged to generic_update_fun.
   */
  def update_tl_itlpor_r_rule(x0 : Tree,x1 : Goalinfo,x2 : Rulerestarg) : List[Goalinfo] =
    generic_update_fun(x0,x1,x2)

  def update_tl_itlpor_l_rule(x0 : Tree,x1 : Goalinfo,x2 : Rulerestarg) : List[Goalinfo] =
    generic_update_fun(x0,x1,x2)

  /*********************************************************************************************************
   * or* split: the leading statement is replaced by each of its two branches,
   * both results are added as separate formulas.
   *********************************************************************************************************/

    def tl_itlpor_split_pred(leftp : Boolean) = (phi:Expr,devinfo : Devinfo) => {
      // Negating the XOR makes this predicate the complement of tl_itlpor_pred on the varprogexprp
      // test: the left form matches when varprogexprp is true and the right form when it is false.
      // So on a given side, a formula led by an or* statement is accepted by exactly one of the
      // plain and split rules.
      !(leftp^phi.varprogexprp) && orl(phi.leading_stm_tlphi.itlporp,false)
    }
    def tl_itlpor_split_pred_l(x0 : Expr, x1 : Devinfo) : Boolean = tl_itlpor_split_pred(true)(x0, x1)
    def tl_itlpor_split_pred_r(x0 : Expr, x1 : Devinfo) : Boolean = tl_itlpor_split_pred(false)(x0, x1)

  /**
   * Performs the same two replacements as modify_tl_itlpor_fun but returns both rebuilt formulas
   * as separate list entries instead of their disjunction.
   */
  def modify_tl_itlpor_split_fun(phi : Expr,restseq : Seq,devinfo : Devinfo) : List[Expr] = {
    //	"TL or* split right"
    val porstm = phi.leading_stm_tlphi
    val alpha1 = phi.repl_leading_stm_phi(Some(porstm.prog1),true)
    val alpha2 = phi.repl_leading_stm_phi(Some(porstm.prog2),true)
    List(alpha1,alpha2)
  }

  def tl_itlpor_split_r_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    gen_test_arg_right(tl_itlpor_split_pred_r)(x0, x1, x2, x3)
  def tl_itlpor_split_l_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    gen_test_arg_left(tl_itlpor_split_pred_l)(x0, x1, x2, x3)

  def tl_itlpor_split_r_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    gen_test_right(tl_itlpor_split_pred_r)(x0, x1, x2)
  def tl_itlpor_split_l_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    gen_test_left(tl_itlpor_split_pred_l)(x0, x1, x2)

  /**
   * The same nosplit builder is used as in the plain variant, so the difference between the
   * variants lies only in the list returned by modify_tl_itlpor_split_fun.
   */
  def tl_itlpor_split_r_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    gen_r_rule_arg_nosplit("tl or* split right",modify_tl_itlpor_split_fun)(x0, x1, x2, x3, x4)
  def tl_itlpor_split_l_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    gen_l_rule_arg_nosplit("tl or* split left",modify_tl_itlpor_split_fun)(x0, x1, x2, x3, x4)

  def tl_itlpor_split_r_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    gen_rule_right("tl or* split right",tl_itlpor_split_pred_r,tl_itlpor_split_r_rule_arg)(x0, x1, x2, x3)
  def tl_itlpor_split_l_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    gen_rule_left("tl or* split left",tl_itlpor_split_pred_l,tl_itlpor_split_l_rule_arg)(x0, x1, x2, x3)

  def update_tl_itlpor_split_r_rule(x0 : Tree,x1 : Goalinfo,x2 : Rulerestarg) : List[Goalinfo] =
    generic_update_fun(x0,x1,x2)

  def update_tl_itlpor_split_l_rule(x0 : Tree,x1 : Goalinfo,x2 : Rulerestarg) : List[Goalinfo] =
    generic_update_fun(x0,x1,x2)

  /*******************************************************************************************************************
   * or: the leading statement is replaced by skip;prog1 and skip;prog2,
   * the disjunction of both results is the premise, and a step is done.
   *******************************************************************************************************************/

  def tl_por_pred(leftp : Boolean) = (phi:Expr,devinfo : Devinfo) => {
    (leftp^phi.varprogexprp) && orl(phi.leading_stm_tlphi.porp,false)
  }
  /**
   * Uses the same side XOR as the or* predicate, but the leading statement must satisfy porp
   * instead of itlporp.
   */
  def tl_por_pred_l(x0 : Expr, x1 : Devinfo) : Boolean = tl_por_pred(true)(x0, x1)
  def tl_por_pred_r(x0 : Expr, x1 : Devinfo) : Boolean = tl_por_pred(false)(x0, x1)

  /**
   * Each branch becomes Comp(Skip, branch), so a leading statement p1 or p2 yields phi with
   * skip;p1 and phi with skip;p2. Their disjunction is wrapped in a single TLPremise with flags
   * true and false, and the other two lists of the TlRuleResult stay empty. The extra Goalinfo
   * parameter gives the function the shape gen_tlrule_arg takes.
   */
  def modify_tl_por_fun(phi : Expr,restseq : Seq,rotginfo : Goalinfo,devinfo : Devinfo) : TlRuleResult = {
    //	"TL or right"
    val porstm = phi.leading_stm_tlphi
    val alpha1 = phi.repl_leading_stm_phi(Some[Prog](Comp(Skip, porstm.prog1)),true)
    val alpha2 = phi.repl_leading_stm_phi(Some[Prog](Comp(Skip, porstm.prog2)),true)
    TlRuleResult(List(TLPremise(mkdis(alpha1,alpha2),true,false)),List(),List())
  }

  def tl_por_r_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    gen_test_arg_right(tl_por_pred_r)(x0, x1, x2, x3)
  def tl_por_l_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    gen_test_arg_left(tl_por_pred_l)(x0, x1, x2, x3)

  def tl_por_r_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    gen_test_right(tl_por_pred_r)(x0, x1, x2)
  def tl_por_l_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    gen_test_left(tl_por_pred_l)(x0, x1, x2)

  /**
   * The left and right calls differ only in the rule name; both pass modify_tl_por_fun and the
   * true flag, and the side is fixed by the predicate used in gen_rule_right or gen_rule_left.
   */
  def tl_por_r_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    gen_tlrule_arg("tl or right",modify_tl_por_fun,true)(x0, x1, x2, x3, x4)
  def tl_por_l_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    gen_tlrule_arg("tl or left",modify_tl_por_fun,true)(x0, x1, x2, x3, x4)

  def tl_por_r_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    gen_rule_right("tl or right",tl_por_pred_r,tl_por_r_rule_arg)(x0, x1, x2, x3)
  def tl_por_l_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    gen_rule_left("tl or left",tl_por_pred_l,tl_por_l_rule_arg)(x0, x1, x2, x3)

  def update_tl_por_r_rule(x0 : Tree,x1 : Goalinfo,x2 : Rulerestarg) : List[Goalinfo] =
    generic_update_fun(x0,x1,x2)

  def update_tl_por_l_rule(x0 : Tree,x1 : Goalinfo,x2 : Rulerestarg) : List[Goalinfo] =
    generic_update_fun(x0,x1,x2)

  /**********************************************************************************************************
   * Axiom: phi1 or phi2 <-> (phi1) or (phi2)
   */

  def tl_por_split_pred(leftp : Boolean) = (phi:Expr,devinfo : Devinfo) => {
    // This is the complement of tl_por_pred on the varprogexprp test, in the same way as the or*
    // split predicate.
    !(leftp^phi.varprogexprp) && orl(phi.leading_stm_tlphi.porp,false)
  }
  def tl_por_split_pred_l(x0 : Expr, x1 : Devinfo) : Boolean = tl_por_split_pred(true)(x0, x1)
  def tl_por_split_pred_r(x0 : Expr, x1 : Devinfo) : Boolean = tl_por_split_pred(false)(x0, x1)

  /**
   * Unlike modify_tl_por_fun, no Skip is inserted: prog1 and prog2 replace the leading statement
   * directly, and the two results are returned as separate formulas.
   */
  def modify_tl_por_split_fun(phi : Expr,restseq : Seq,devinfo : Devinfo) : List[Expr] = {
    //	"TL or split right"
    val porstm = phi.leading_stm_tlphi
    val alpha1 = phi.repl_leading_stm_phi(Some(porstm.prog1),true)
    val alpha2 = phi.repl_leading_stm_phi(Some(porstm.prog2),true)

    List(alpha1,alpha2)
  }

  def tl_por_split_r_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    gen_test_arg_right(tl_por_split_pred_r)(x0, x1, x2, x3)
  def tl_por_split_l_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    gen_test_arg_left(tl_por_split_pred_l)(x0, x1, x2, x3)

  def tl_por_split_r_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    gen_test_right(tl_por_split_pred_r)(x0, x1, x2)
  def tl_por_split_l_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    gen_test_left(tl_por_split_pred_l)(x0, x1, x2)

  /**
   * This goes through the nosplit builder, as in the or* split rules, rather than through
   * gen_tlrule_arg as in the plain or rules.
   */
  def tl_por_split_r_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    gen_r_rule_arg_nosplit("tl or split right",modify_tl_por_split_fun)(x0, x1, x2, x3, x4)
  def tl_por_split_l_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    gen_l_rule_arg_nosplit("tl or split left",modify_tl_por_split_fun)(x0, x1, x2, x3, x4)

  /**
   * The rule name strings here match those given to the *_rule_arg functions above.
   */
  def tl_por_split_r_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    gen_rule_right("tl or split right",tl_por_split_pred_r,tl_por_split_r_rule_arg)(x0, x1, x2, x3)
  def tl_por_split_l_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    gen_rule_left("tl or split left",tl_por_split_pred_l,tl_por_split_l_rule_arg)(x0, x1, x2, x3)

  def update_tl_por_split_r_rule(x0 : Tree,x1 : Goalinfo,x2 : Rulerestarg) : List[Goalinfo] =
    generic_update_fun(x0,x1,x2)

  def update_tl_por_split_l_rule(x0 : Tree,x1 : Goalinfo,x2 : Rulerestarg) : List[Goalinfo] =
    generic_update_fun(x0,x1,x2)
}
