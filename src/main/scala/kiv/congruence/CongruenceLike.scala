package kiv.congruence

import kiv.expr.{Ap, Expr, InstOp, Xov}
import kiv.simplifier.Csimprule

/**
 * Congruence classes canonizer.
 */
trait CongruenceLike {
  /** Constant rewrite rules. */
  def constRewrites: ConstRewrites

  /** Non-associative term rewrite rules. */
  def nonARewrites: NonARewrites

  /** Associative, commutative term rewrite rules. */
  def acRewrites: ACRewrites

  /** Associative term rewrite rules. */
  def aRewrites: ARewrites

  /** Eliminated variables. */
  def eliminatedXovs: EliminatedXovs

  /**
   * Normalizes an expression and any of its subexpressions.
   * @param expr Expression.
   * @param order Ordering on constants.
   * @return Normal form.
   */
  def normalize(expr: Expr, order: ConstOrder, registerRule: Csimprule => Unit): Expr = {
    if (!expr.app) {   // variable or constant
      if (expr.xovp) eliminatedXovs.replacement(expr.asInstanceOf[Xov]) match {
        // An eliminated variable's replacement only goes through constant rewriting; it is not
        // normalized recursively.
        case Some(repl) => return constRewrites.normalize(repl)
        case None =>
      }
      constRewrites.normalize(expr)
    }
    else {
      val fct = normalize(expr.fct, order, registerRule)
      val termlist = {
        // Flattening happens before arguments are normalized, so nested applications of the same
        // associative function end up in one argument list.
        if (FctProps.isAssociative(fct)) Utils.flattenFctInTermlist(expr.fct.asInstanceOf[InstOp], expr.termlist, registerRule)
        else expr.termlist
      }
      val normalTermlist = termlist map (normalize(_, order, registerRule))

      // AC is tested before plain associativity, since an AC function would also pass the
      // associative test.
      if (FctProps.isAssociative(fct) && FctProps.isCommutative(fct)) acRewrites.normalize(fct, normalTermlist, constRewrites, order, registerRule)
      else if (FctProps.isAssociative(fct)) aRewrites.normalize(fct, normalTermlist, constRewrites, registerRule)
      else {
        val normalAp = Ap(fct, normalTermlist)
        nonARewrites.normalize(normalAp, constRewrites, order, registerRule)
      }
    }
  }
}
