/*
 * Maps each eliminated variable to the expression replacing it; eliminating one also rewrites the
 * stored replacements that mention it, through the ConstantsMap.
 */
package kiv.congruence

import kiv.congruence.CongruenceDevUtils.assertCC
import kiv.expr._

final case class EliminatedXovs(private val replacementByXov: Map[Xov, Expr]) extends AnyVal {
  def replacement(xov: Xov) = replacementByXov.get(xov)

  def eliminateXov(xov: Xov, replacement: Expr, constantsMap: ConstantsMap): EliminatedXovs = {
    // Each variable may be eliminated only once.
    assertCC(!replacementByXov.contains(xov))
    var newMap = replacementByXov
    // rewrite earlier replacements that mention the newly eliminated variable
    replacementByXov foreach {
      case (otherXov, otherReplacement) =>
        val otherReplacement2 = constantsMap.replaceIn(otherReplacement, xov, replacement, constantsMap.translateBack(replacement))
        // Reference comparison: entries whose result is the very same object are left as they are.
        if (!(otherReplacement2 eq otherReplacement))
          newMap += otherXov -> otherReplacement2
    }
    // Added after the loop, so the new replacement is not rewritten by itself.
    newMap += xov -> replacement
    EliminatedXovs(newMap)
  }

  def rulesIter = replacementByXov.iterator

  def substitute(const: Expr, constantsMap: ConstantsMap): Expr =
    constantsMap.replaceIn(const, replacementByXov)
}

object EliminatedXovs {
  val empty = EliminatedXovs(Map.empty)
}
