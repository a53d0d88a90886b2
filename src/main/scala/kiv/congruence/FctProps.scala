/*
 * Decides which algebraic laws a function expression obeys and which constants act as its neutral
 * or absorbing elements. Each check accepts either a property recorded on the expression or its
 * raw operator, or a match by reference against a fixed built-in logical operator (and, or, not,
 * implication, equality, equivalence). Element lookups return the constant instantiated at the
 * function's result type. The combined lookups assert that the left and right answers agree unless
 * the function is commutative.
 */
package kiv.congruence

import kiv.congruence.CongruenceDevUtils.assertCC
import kiv.expr.{Expr, InstOp}
import kiv.signature.GlobalSig.{and_rop, eq_rop, equiv_rop, false_op, imp_rop, not_rop, or_rop, true_op}

object FctProps {

  /**
   * Among built-ins only conjunction and disjunction count; any other operator needs an
   * associativity property recorded on the expression.
   */
  def isAssociative(fct: Expr): Boolean = fct.is_assocp.isDefined || (fct.opp && (
    ((fct.rawop eq and_rop) || (fct.rawop eq or_rop))
    ))

  def isCommutative(fct: Expr): Boolean = fct.is_commp.isDefined || (fct.opp && (
    ((fct.rawop eq eq_rop) || (fct.rawop eq equiv_rop)
      || (fct.rawop eq and_rop) || (fct.rawop eq or_rop))
    ))

  def isInjective(fct: Expr): Boolean = fct.opp && (
    ((fct.rawop eq not_rop) || fct.rawop.is_injective.isDefined)
    )

  def isReflexive(fct: Expr): Boolean = fct.opp && (
    (fct.rawop.is_reflexive.isDefined || (fct.rawop eq eq_rop)
      || (fct.rawop eq equiv_rop) || (fct.rawop eq imp_rop))
    )

  def isIrreflexive(fct: Expr): Boolean = fct.opp && (
    (fct.rawop.is_irreflexive.isDefined)
    )

  def isSelfInverse(fct: Expr): Boolean = fct.opp && (
    ((fct.rawop eq not_rop) || fct.rawop.is_self_inverse.isDefined)
    )

  def isEquality(fct: Expr): Boolean = fct.opp && (
    ((fct.rawop eq eq_rop) || (fct.rawop eq equiv_rop))
    )

  def isImplication(fct: Expr): Boolean = fct.opp && (
    (fct.rawop eq imp_rop)
    )

  def isConOrDis(fct: Expr): Boolean = fct.opp && (
    ((fct.rawop eq and_rop) || (fct.rawop eq or_rop))
    )

  def leftNeutralElt(fct: Expr): Option[Expr] =
    // A declared left identity wins and is instantiated at the last type of the type list.
    // Otherwise implication gets true because true -> x equals x.
    fct.has_lidp.map(it => InstOp(it._1, fct.typ.typelist.last))
      .orElse(if (!fct.opp) None
      else if (fct.rawop eq and_rop) Some(true_op)
      else if (fct.rawop eq or_rop) Some(false_op)
      else if (fct.rawop eq imp_rop) Some(true_op)
      else None)

  def rightNeutralElt(fct: Expr): Option[Expr] =
    // Implication has no right identity here, since x -> true is always true rather than x.
    fct.has_ridp.map(it => InstOp(it._1, fct.typ.typelist.last))
      .orElse(if (!fct.opp) None
      else if (fct.rawop eq and_rop) Some(true_op)
      else if (fct.rawop eq or_rop) Some(false_op)
      else None)

  def neutralElt(fct: Expr): Option[Expr] = {
    // Without commutativity the left element is preferred, so both sides must agree for that
    // choice to be sound.
    assertCC(isCommutative(fct) || leftNeutralElt(fct) == rightNeutralElt(fct))
    leftNeutralElt(fct).orElse(rightNeutralElt(fct))
  }

  def isLeftCancellative(fct: Expr): Boolean = fct.opp && (
      fct.rawop.is_lcancellative.isDefined
    )

  def isRightCancellative(fct: Expr): Boolean = fct.opp && (
      fct.rawop.is_rcancellative.isDefined
    )

  def isCancellative(fct: Expr): Boolean = {
    // Requires commutativity, because then cancelling on one side implies cancelling on the other.
    assertCC(isCommutative(fct))
    isLeftCancellative(fct) || isRightCancellative(fct)
  }

  def leftAbsorbingElt(fct: Expr): Option[Expr] = {
    if (!fct.opp) None
    else if (!fct.rawop.has_labs.isEmpty) Some(InstOp(fct.rawop.has_labs.get._1, fct.typ.typelist.last))
    else if (fct.rawop eq and_rop) Some(false_op)
    else if (fct.rawop eq or_rop) Some(true_op)
    else None
  }

  def rightAbsorbingElt(fct: Expr): Option[Expr] = {
    if (!fct.opp) None
    else if (!fct.rawop.has_rabs.isEmpty) Some(InstOp(fct.rawop.has_rabs.get._1, fct.typ.typelist.last))
    else if (fct.rawop eq and_rop) Some(false_op)
    else if (fct.rawop eq or_rop) Some(true_op)
    else if (fct.rawop eq imp_rop) Some(true_op)
    else None
  }

  def absorbingElt(fct: Expr): Option[Expr] = {
    // Same agreement rule as the neutral-element lookup.
    assertCC(isCommutative(fct) || leftAbsorbingElt(fct) == rightAbsorbingElt(fct))
    leftAbsorbingElt(fct).orElse(rightAbsorbingElt(fct))
  }

}
