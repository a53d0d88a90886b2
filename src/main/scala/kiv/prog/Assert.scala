/*
 * Each helper wraps a cut formula in a one-element list of general or plain cut assertions with
 * UniversalScope, or in an Annotated program whose other fields are None.
 */
package kiv.prog

import kiv.expr.Expr

object Assert {
  def mkgencutassert(cutfma:Expr): List[Assertion] = List(GenCutAssertion(UniversalScope,cutfma))

  def mkcutassert(cutfma:Expr): List[Assertion] = List(CutAssertion(UniversalScope,cutfma))

  def mkgencutassertprog(cutfma:Expr): Prog = Annotated(None,None,mkgencutassert(cutfma),None)

  def mkcutassertprog(cutfma:Expr): Prog = Annotated(None,None,mkcutassert(cutfma),None)
}
