package kiv.instantiation

import kiv.expr.{Expr, PExpr, Type, Xov}
import kiv.printer.Prettyprint.lformat
import kiv.util.Primitive
import kiv.util.Typeerror

/** Unification of terms (substitutions as lists of bindings) and of types. */
object Unify {
  /** The term bound to x in the substitution, x itself if it has no binding. */
  def bindingof(x : Xov, su : List[(Xov, Expr)]) : Expr =
    su.find(_._1 eq x).map(_._2).getOrElse(x)

  /** The expression with the substitution applied. */
  def applysu(su : List[(Xov, Expr)], e : Expr) : Expr =
    if (su.isEmpty) e else e.subst(su.map(_._1), su.map(_._2), false, false)

  /** Whether x occurs in e other than as e itself (the occurs check of unification). */
  def occurs(x : Xov, e : Expr) : Boolean = !(e eq x) && Primitive.contains_eq(e.free, x)

  /**
   * The composition: first su2, then su1. The terms of su2 get su1 applied, and the bindings of
   * su1 for variables that su2 does not bind are added.
   */
  def compose(su1 : List[(Xov, Expr)], su2 : List[(Xov, Expr)]) : List[(Xov, Expr)] =
    su2.map { case (v, t) => (v, applysu(su1, t)) } ::: su1.filterNot(b => su2.exists(_._1 eq b._1))

  /** Whether the two type lists unify position by position (with one substitution). */
  def unifies_typelist(tys1 : List[Type], tys2 : List[Type]) : Boolean =
    tys1.lengthCompare(tys2.length) == 0 && Type.unify_types(tys1.zip(tys2), Map()).isDefined

  /**
   * The return type of a program with two parts of the given return types: the one that is given,
   * or the unifier of both. Types that do not unify are an error in prog.
   */
  def unifyopttype(opttype1 : Option[Type], opttype2 : Option[Type], prog : PExpr) : Option[Type] =
    (opttype1, opttype2) match {
      case (None, _) => opttype2
      case (_, None) => opttype1
      case (Some(ty1), Some(ty2)) =>
        if (ty1 == ty2) opttype1
        else Type.unify_types(List((ty1, ty2)), Map()) match {
          case Some(tysu) => Some(ty1.tysubst(tysu))
          case None => throw Typeerror(List(lformat("The return types ~A and ~A in ~A do not unify", ty1, ty2, prog)))
        }
    }

  /** The return type of a program with parts of the given return types (see unifyopttype). */
  def unifyopttypes(opttypes : List[Option[Type]], prog : PExpr) : Option[Type] =
    opttypes.foldLeft(None : Option[Type])((res, opttype) => unifyopttype(res, opttype, prog))
}
