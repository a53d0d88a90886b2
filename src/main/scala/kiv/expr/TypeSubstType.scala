package kiv.expr

import kiv.util.Primitive

/**
 * Substitution of type variables in a type, matching a type pattern against a type, and
 * unification of two types.
 */
trait TypeSubstType {
  this: Type =>

  /**
   * Replaces the type variables in the domain of tysub; an unchanged type stays the same object.
   */
  def tysubst(tysub : Map[TyOv, Type]) : Type = this match {
    case tv : TyOv => tysub.getOrElse(tv, tv)
    case TyAp(tyco, args) =>
      val rargs = Primitive.smapcar((t : Type) => t.tysubst(tysub), args)
      if (rargs eq args) this else Type.mktyap(tyco, rargs)
  }

  /** like tysubst, but an empty substitution returns this without a walk */
  def typesubst(tysub : Map[TyOv, Type]) : Type = if (tysub.isEmpty) this else tysubst(tysub)

  /**
   * Matches this type as a pattern against ty, extending the bindings tyvs -> tyts (parallel
   * lists, in the order the variables first occur). A variable bound before must meet the same
   * type again (types are compared with eq).
   */
  def tymatch(ty : Type, tyvs : List[TyOv], tyts : List[Type]) : Option[(List[TyOv], List[Type])] = this match {
    case tv : TyOv =>
      val i = tyvs.indexWhere(_ eq tv)
      if (i < 0) Some((tyvs :+ tv, tyts :+ ty))
      else if (tyts(i) eq ty) Some((tyvs, tyts))
      else None
    case TyAp(tyco, args) => ty match {
      case TyAp(tyco2, args2) if (tyco eq tyco2) && args.lengthCompare(args2.length) == 0 =>
        TypeSubst.tymatch_list(args, args2, tyvs, tyts)
      case _ => None
    }
  }

  def typematch(ty : Type) : Option[(List[TyOv], List[Type])] = tymatch(ty, Nil, Nil)

  /** the substitution that makes this type pattern equal to ty, if there is one */
  def match_type(ty : Type) : Option[Map[TyOv, Type]] =
    typematch(ty).map { case (tyvs, tyts) => tyvs.zip(tyts).toMap }

  /**
   * Matches this type pattern against ty, extending the substitution tysubst: a variable already
   * bound in tysubst must meet its binding.
   */
  def mtch_type(ty : Type, tysubst : Map[TyOv, Type]) : Option[Map[TyOv, Type]] =
    mtch_type_changed(ty, tysubst).map(_._1)

  /** like mtch_type, and tells whether the substitution grew */
  def mtch_type_changed(ty : Type, tysubst : Map[TyOv, Type]) : Option[(Map[TyOv, Type], Boolean)] = this match {
    case tv : TyOv => tysubst.get(tv) match {
      case Some(bound) => if (bound eq ty) Some((tysubst, false)) else None
      case None => Some((tysubst + (tv -> ty), true))
    }
    case TyAp(tyco, args) => ty match {
      case TyAp(tyco2, args2) if (tyco eq tyco2) && args.lengthCompare(args2.length) == 0 =>
        args.lazyZip(args2).foldLeft(Option((tysubst, false))) {
          case (None, _) => None
          case (Some((sub, changed)), (pat, t)) =>
            pat.mtch_type_changed(t, sub).map { case (sub1, changed1) => (sub1, changed || changed1) }
        }
      case _ => None
    }
  }

  /**
   * Whether some instance of the type variables makes this type and ty equal (the variables of
   * both types are one set).
   */
  def unifies_type(ty : Type) : Boolean = Type.unify_types(List((this, ty)), Map()).isDefined
}
