/*
 * Bundles one specification instance's lemma data (parameter lists, recursive calls, called
 * operations, residuum and constructor rewrites) and gathers the variables they use.
 */
package kiv.simplifier

import kiv.expr.{Expr, Xov}
import kiv.spec.{AnyDefOp, RecCall}
import kiv.util.{KivType, Primitive}

case class UnfoldLemmaEntry(specname : String, instname : String, lemmanames : List[String], paramlists : List[List[List[Expr]]],
                            recposses : List[Int],  calls : List[Expr], reccalls : List[List[RecCall]],
                            calledops : List[AnyDefOp], residuum : Expr, constrrewrites : List[Csimpseq]) extends KivType {
  /**
   * Unions the variables of every parameter expression with those of each recursive call's called
   * expression and tests; calls and residuum are not scanned.
   */
  def vars: List[Xov] = Primitive.detunion_eq ( Primitive.detunionmap_eq((x:Expr) => x.vars, paramlists.flatten.flatten),
                                     Primitive.detunionmap_eq((y:Expr) => y.vars, reccalls.flatten.flatMap( x => x.calledexpr :: x.tests)))
};
