package kiv.expr

import kiv.util.{Primitive, Typeerror}

/**
 * The parts of a type: the type constructor and arguments of a type application, the symbol of a
 * type variable, the sorts and type variables that occur in it, and its printed form.
 */
trait TypeFctType {
  this: Type =>

  def tyco : TyCo = throw Typeerror(List(simpleClassName + ".tyco undefined"))
  def typeargs : List[Type] = throw Typeerror(List(simpleClassName + ".typeargs undefined"))
  def typevarsym : Symbol = throw Typeerror(List(simpleClassName + ".typevarsym undefined"))

  def pp_type : String = ppty0

  /** the type as a text that may stand in a product: a function type is in parentheses */
  def typestring : String = ppty

  /** the type constructor of a sort */
  def toSort : TyCo =
    if (tyapp && sortp) tyco
    else throw Typeerror(List("Type " + ppty0 + " is no sort"))

  def vars_of_type : List[TyOv] = typevars

  /** the type constructors in this type, except the ones of function and tuple types */
  def sorts_of_type : List[TyCo] = this match {
    case TyAp(co, args) =>
      val argsorts = Primitive.detunionmap_eq((t : Type) => t.sorts_of_type, args)
      if (co.predeftycop) argsorts else Primitive.adjoin_eq(co, argsorts)
    case _ => Nil
  }

  /**
   * The type that the domain of a partial operation gives for this result type: a function type
   * keeps its argument types and gets the domain type of its result type, e.g. (a -> b -> c) to
   * (a -> b -> bool), as the domain of a selector is a lambda for each level; any other type
   * becomes bool.
   */
  def todomaintype : Type =
    if (tyapp && funtypep) Type.mkfuntype(typelist, typ.todomaintype)
    else kiv.signature.GlobalSig.bool_type

  /** the symbols of the signature that this type uses */
  def sig_ops_of_type : List[Symbol] = sorts_of_type.map(_.tycosym).distinct
}
