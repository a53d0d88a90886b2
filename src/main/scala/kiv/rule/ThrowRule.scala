package kiv.rule

import kiv.expr._
import kiv.prog.Throw0
import kiv.proof.{Goalinfo, Maingoaltype, Seq, Tree}
import kiv.util.Basicfuns._
import kiv.kivstate.Devinfo
import kiv.util.ScalaExtensions._

class ThrowRule(loc: Fmaloc, name: String)
    extends SimpleRule(loc, false, name, Set(Maingoaltype)) {

  /**
   * Accepts a formula only if WPFmap holds and its leading sequential statement is a Throw0; the
   * && short-circuits, so leading_seq_stm_phi is read only on WPFmap formulas.
   */
  def check(e: Expr, d: Devinfo): Boolean = {
    e.WPFmap && {
      val p = e.leading_seq_stm_phi
      p match {
        case _: Throw0 => true
        case _ => false
      }
    }
  }

  def modify(phi: Expr, restseq: Seq, devinfo: Devinfo): List[Expr] = modify_throw(phi)

  /**
   * Uses the first specification whose op equals the thrown op, otherwise the first default
   * specification, and returns that specification's formula.
   */
  def get_excep_expr(op: Op, exceptions: List[ExceptionSpecification]): Expr = {
    val opspecs = exceptions.filterType[OpExceptionSpecification]
    val defaultspec = exceptions.filterType[DefaultExceptionSpecification].head
    val spec: ExceptionSpecification =
      opspecs.find((x) => x.op == op) getOrElse defaultspec
    spec.fma
  }

  /**
   * Assumes check has accepted e, so the cast to Throw0 holds; the result is a single premise
   * formula.
   */
  def modify_throw(e: Expr): List[Expr] = {
    val op = e.leading_seq_stm_phi.asInstanceOf[Throw0].op //if we make it this far, this means that the op is a throw

    val excep_expr = e match {
      case Boxe(_, _, exceptions) => get_excep_expr(op, exceptions)
      case Diae(_, _, exceptions) => get_excep_expr(op, exceptions)
      case Sdiae(_, _, exceptions) => get_excep_expr(op, exceptions)
      // Only box, diamond and strong diamond formulas carry an exception list; any other shape
      // fails the rule.
      case _ => fail
    }

    List(excep_expr)
  }
  def update(tree: Tree, goalinfo: Goalinfo, restargs: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restargs)

}

/**
 * The two variants differ only in formula location and name.
 */
object ThrowLeft extends ThrowRule(Leftloc, "throw left")
object ThrowRight extends ThrowRule(Rightloc, "throw right")
