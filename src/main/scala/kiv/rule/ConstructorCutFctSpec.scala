/*
 * Lists a specification's top-level operations and collects, from its top axioms, each recursively
 * defined symbol with its recursion positions. Generator constants and functions from all
 * generated-by clauses are passed as InstOps so that constructor arguments can be recognised.
 * Duplicate results are dropped.
 */
package kiv.rule

import kiv.expr.{Expr, InstOp, NumOp, Op}
import kiv.spec._
import kiv.util.Primitive

trait ConstructorCutFctSpec {
  self : Spec =>

  def top_specops : List[Op] = top_fcts:::top_prds:::top_consts

  def recursive_positions_of_specops : List[(Expr,List[Int])] = {
    val topsig = top_signature
    val topaxs = top_axioms
    val specsig = specsignature
    val predicate_variables = specsig.varlist
    val gens    = specgens
    val genpair : (List[InstOp],List[InstOp]) = (
      Primitive.FlatMap[Gen,NumOp](_.genconstlist)(gens).map(_.toInstOp),
      Primitive.FlatMap[Gen,Op](_.genfctlist)(gens).map(_.toInstOp))
    val all_preds = for(x<-topaxs)
      yield x.get_defined_sym_of_recursive_ax(topsig,genpair)
    val rec_preds = all_preds.filterNot(_.isEmpty).distinct
    rec_preds.map(_.get)
  }

}
