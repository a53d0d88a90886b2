/*
 * Applies a type substitution from TyOv to Type over lists of types, expressions and Xov variables
 * through each element's own tysubst, and matches a list of type patterns against a list of types
 * element by element.
 */
package kiv.expr

import kiv.util._
import scala.annotation.tailrec

object TypeSubst {

  def tysubst_typelist(tys: List[Type], tysub: Map[TyOv, Type]): List[Type] =
    Primitive.smapcar((x: Type) => x.tysubst(tysub), tys)

  def typesubst_exprlist(es : List[Expr], tysub : Map[TyOv,Type]) : List[Expr] =
    Primitive.smapcar((x : Expr) => x.tysubst(tysub), es)

  def typesubst_xovlist(xs: List[Xov], tysub: Map[TyOv, Type]): List[Xov] =
    // Returns xs itself when the map is empty, whereas tysubst_xovlist below maps the list either
    // way.
    if (tysub.isEmpty) xs else Primitive.smapcar((x : Xov) => x.tysubst_xov(tysub), xs)

  def tysubst_xovlist(xs: List[Xov], tysub: Map[TyOv, Type]): List[Xov] =
    Primitive.smapcar((x : Xov) => x.tysubst_xov(tysub), xs)

  /* typelist-matching */

  def typematch_list(typats: List[Type], tyli: List[Type]): Option[(List[TyOv], List[Type])] = tymatch_list(typats, tyli, List(), List())

  /**
   * Threads the bound variables tyvs and their types tyts through each pattern's tymatch. The
   * first failure yields None, and tys must be at least as long as typats.
   */
  @tailrec
  def tymatch_list(typats: List[Type], tys: List[Type], tyvs: List[TyOv], tyts: List[Type]): Option[(List[TyOv], List[Type])] =
  {
    typats match {
      case List() => Some(tyvs, tyts)
      case t :: rest =>
        t.tymatch(tys.head, tyvs, tyts) match {
          case None => None
          case Some((tyvs0, tyts0)) => tymatch_list(rest, tys.tail, tyvs0, tyts0)
        }
    }
  }
}
