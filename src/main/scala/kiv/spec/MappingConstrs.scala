package kiv.spec

import kiv.expr.{Expr, Op, Type, Xov}
import kiv.module.Exprorproc
import kiv.parser.Location
import kiv.printer.Prettyprint.lformat
import kiv.signature.GlobalSig
import kiv.util.Typeerror
import kiv.util.Primitive.detdifference_eq

/** The constructors of the symbol maps of a mapping (instantiation of a generic specification). */
object MappingConstrs {

  /** The map of the (polymorphic) sort polysort to the types maptypelist. */
  def mksortmap(polysort: Type, optloc: Option[Location], maptypelist: List[Type], restrexpr: Expr, eqexpr: Expr,
                mapcomment: String): Symmap = {
    if (!polysort.polysortp)
      throw Typeerror(List(lformat("Type ~A to be mapped must be a (polymorphic) sort", polysort), "dynamic type error in mksortmap"), optloc)
    if (GlobalSig.predef_sorts.contains(polysort.tyco))
      throw Typeerror(List("Predefined sorts cannot be mapped", "dynamic type error in mksortmap"), optloc)
    val extratypevars = detdifference_eq(maptypelist.flatMap(_.typevars).distinct, polysort.polysortvars)
    if (extratypevars.nonEmpty)
      throw Typeerror(List(lformat("Sort ~A is mapped to types with the extra type variables ~{~A~^, ~}", polysort, extratypevars),
        "dynamic type error in mksortmap"), optloc)
    Sortmap(polysort, maptypelist, restrexpr, eqexpr, mapcomment)
  }

  def mkvarmap(vari: Xov, mapvarlist: List[Xov], mapcomment: String): Symmap = Varmap(vari, mapvarlist, mapcomment)

  /** The map of the operation op to the expressions or procedures mapexprorproclist. */
  def mkopmap(op: Op, optloc: Option[Location], mapexprorproclist: List[Exprorproc], mapcomment: String): Symmap = {
    if (GlobalSig.is_predef_op(op))
      throw Typeerror(List(lformat("Predefined operation ~A cannot be mapped", op), "dynamic type error in mkopmap"), optloc)
    Opmap(op, mapexprorproclist, mapcomment)
  }

  def mkprocmap(): Procmap.type = Procmap
}
