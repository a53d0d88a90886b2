/*
 * Implements a proof rule that reduces an equation or equivalence whose two sides share the same
 * head to a simpler formula. reduce_equation_pred decides whether the formula at a position
 * qualifies, and modify_reduce_equation_fun builds the single replacement formula. The rule, test
 * and update functions pass these two into RuleGenerator's generic machinery. A negated formula
 * has its negation stripped before the reduction and put back afterwards.
 */
package kiv.rule

import kiv.expr._
import kiv.kivstate._
import kiv.proof._
import kiv.signature._
import kiv.util._

object ReduceEquation{
  def modify_reduce_equation_fun(phi0 : Expr, seq : Seq, devinfo : Devinfo) : List[Expr] = {
    // Stripping the negation lets one reduction serve both polarities, and the negation is
    // restored when the result list is built.
    val phi = if (phi0.negp) phi0.fma else phi0
    val tl = phi.termlist
    val phi1 = tl.head
    val phi2 = tl.tail.head
    val resphi =
      phi1 match {
        case Ap(f, taylor) =>
          // Only the argument lists of the two applications go into the result; the shared
          // function symbol is dropped.
          Exprfuns.mk_t_f_con_equation(taylor, phi2.termlist)
        case All(vl1, e1) =>
          val seqvars = Primitive.detunion_eq(phi.vars, seq.vars)
          val vl2 = phi2.vl
          val e2 = phi2.fma
          // Fresh variables avoid every variable of the formula and the sequent, so renaming both
          // bodies to the same vl0 captures nothing.
          val vl0 = DefNewSig.new_xov_list(vl1, seqvars, seqvars, true)
          val newe1 = e1.replace(vl1, vl0, true)
          val newe2 = e2.replace(vl2, vl0, true)
          Exprfuns.mkequiv(newe1, newe2)
        case Ex(vl1, e1) =>
          val seqvars = Primitive.detunion_eq(phi.vars, seq.vars)
          val vl2 = phi2.vl
          val e2 = phi2.fma
          val vl0 = DefNewSig.new_xov_list(vl1, seqvars, seqvars, true)
          val newe1 = e1.replace(vl1, vl0, true)
          val newe2 = e2.replace(vl2, vl0, true)
          Exprfuns.mkequiv(newe1, newe2)
        // Lambda bodies are terms rather than formulas, so the result is an equation and not an
        // equivalence.
        case Lambda(vl1, e1) =>
          val seqvars = Primitive.detunion_eq(phi.vars, seq.vars)
          val vl2 = phi2.vl
          val e2 = phi2.lambdaexpr
          val vl0 = DefNewSig.new_xov_list(vl1, seqvars, seqvars, true)
          val newe1 = e1.replace(vl1, vl0, true)
          val newe2 = e2.replace(vl2, vl0, true)
          FormulaPattern.Eq(newe1, newe2)
        case _ =>
          ???
      }

    List(if (phi0.negp) FormulaPattern.Neg(resphi)
    else resphi
    )
  }

  def reduce_equation_pred(loc : Fmaloc, phi0 : Expr, devinfo : Devinfo) : Boolean = {
    val phi =
      // In the antecedent only a negated equation qualifies, and the check runs on the part under
      // the negation; any other formula there fails at once.
      if (loc.leftlocp)
        if (phi0.negp)
          phi0.fma
        else
          return false
      else
        phi0
    if (!(phi.equivp || phi.eqp) || phi.xovp)
      return false
    val tl = phi.termlist
    val phi1 = tl.head
    val phi2 = tl.tail.head
    // both sides must have the same head: same function, or same binder with equally typed variables
    phi1 match {
      case Ap(f, taylor) =>
        phi2.app && phi2.fct == f
      case All(vl, fma) =>
        // Binders are matched only by pairwise equal variable types; the variable names may
        // differ.
        phi2.allp && Primitive.Forall2((vl1:Xov, vl2:Xov) => vl1.typ == vl2.typ, vl, phi2.vl)
      case Ex(vl, fma) =>
        phi2.exp && Primitive.Forall2((vl1:Xov, vl2:Xov) => vl1.typ == vl2.typ, vl, phi2.vl)
      case Lambda(vl, fma) =>
        phi2.lambdap && Primitive.Forall2((vl1:Xov, vl2:Xov) => vl1.typ == vl2.typ, vl, phi2.vl)
      case _ =>
        false
    }
  }

  def reduce_equation_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    // A rule argument without a formula position raises Typeerror instead of applying the rule.
    if (x4.fmaposargp)
      RuleGenerator.gen_rule_arg_nosplit(x4.thefmapos.theloc, "reduce equation", (x : Expr, s : Seq, dev : Devinfo) => modify_reduce_equation_fun(x, s, dev))(x0, x1, x2, x3, x4)
    else
      throw Typeerror("reduce equation should have a formula position as rule argument")

  def reduce_equation_rule(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_both("reduce equation", reduce_equation_pred, reduce_equation_rule_arg)(x0, x1, x2, x3)

  def reduce_equation_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_both(reduce_equation_pred)(x0, x1, x2, x3)

  def reduce_equation_test(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult =
    RuleGenerator.gen_test_both(reduce_equation_pred)(x0, x1, x2)

  def update_reduce_equation_rule(x0: Tree, x1: Goalinfo, x2: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(x0, x1, x2)
}
