/*
 * Records the function sorts and function constants created while lowering higher-order terms, and
 * builds the apply and modify ops over them. funSortsMap holds every sort recorded so far,
 * newfunSortsMap those recorded since the last resetNew, and funConstantsMap maps each
 * function-typed op to its sort-typed copy. Sorts are named after their function type. The apply
 * and modify ops share the symbol "]" and differ only in type.
 */
package kiv.smt

import kiv.expr._
import kiv.util._
import kiv.expr.Funtype
import kiv.expr.Op
import kiv.expr.Sorttype
import kiv.expr.Type
import scala.collection.mutable

/*
Function types are mapped to fresh first-order sorts (see TypeToSort).
funSortsMap records each such sort together with the argument and result types of its function type.
*/
class HOLFunctionStore(val funSortsMap: mutable.Set[(TyCo, (List[Type], Type))] = mutable.Set[(TyCo, (List[Type], Type))](),
                       val newfunSortsMap: mutable.Set[(TyCo, (List[Type], Type))] = mutable.Set[(TyCo, (List[Type], Type))](),
                       val funConstantsMap: mutable.Map[Op, Op] = mutable.Map[Op, Op]()) {
  /**
   * Clones all three collections, so the copy can grow while the original stays fixed for later
   * set differences.
   */
  def this(state: HOLFunctionStore) = this(state.funSortsMap.clone(), state.newfunSortsMap.clone(), state.funConstantsMap.clone())

  def resetNew(): Unit = newfunSortsMap.clear()

  def applyFuns = funSortsMap.map(pair => applyFun(pair._2._1, pair._2._2)).toSet
  def functionSorts = funSortsMap.map(_._1).toSet
  def functionConstants = funConstantsMap.map(_._2).toSet

  /**
   * For nat → bool, this gives ]: nat_→_bool × nat → bool. TypeToFOLType does not record the sort
   * in the store.
   */
  def applyFun(argtys : List[Type], tarty : Type) : Op = {
    val newargtys = argtys.map(TypeToFOLType)
    val newtarty =  TypeToFOLType(tarty)
    val funty = Type.mkfuntype(argtys, tarty)

    OpXovConstrs.mkcachedop(Symbol("]"), Type.mkfuntype(TypeToFOLType(funty)::newargtys, newtarty), 2, None)
  }

  /**
   * For nat → bool, this gives ]: nat_→_bool × nat × bool → nat_→_bool, returning the updated
   * function value.
   */
  def modifyFun(argtys : List[Type], tarty : Type) : Op = {
    val newargtys = argtys.map(TypeToFOLType)
    val newtarty =  TypeToFOLType(tarty)
    val funsort = TypeToFOLType(Type.mkfuntype(argtys, tarty))

    OpXovConstrs.mkcachedop(Symbol("]"), Type.mkfuntype(funsort::(newargtys:+newtarty), funsort), 2, None)
  }

  /**
   * The first call for an op records a copy retyped to its function sort; later calls return that
   * same recorded copy.
   */
  def applyFunctionConstant(op: Op) : Op = {
    funConstantsMap.get(op) match {
      case None =>
        val mop = op.copy(typ = TypeToFOL_addfunSorts(op.typ))
        funConstantsMap += (op -> mop)
        mop
      case Some(optOp) => optOp
    }
  }

  /**
   * Returns the sort type for any type. A function type, together with every function type among
   * its type arguments, is recorded with its unconverted argument and result types.
   */
  def TypeToFOL_addfunSorts(typ: Type): Type = {
    val newSort: TyCo = TypeToSort(typ)
    if (typ.funtypep) {
      val tuple = (newSort, (typ.typelist, typ.typ))
      typ.typeargs.foreach({
        case funTyp if funTyp.funtypep =>
          TypeToFOL_addfunSorts(funTyp)
          ()
        case _ => ()
      })

      // Only a tuple missing from funSortsMap counts as new, so newfunSortsMap gets each sort at
      // most once between resets.
      if (!funSortsMap.contains(tuple))
        newfunSortsMap += tuple
      funSortsMap += tuple
      ()
    }
    newSort.toType
  }

  def TypeToSort(ty : Type) : TyCo = ty match {
      case _ if ty.sortp => ty.toSort
      case _ => Type.mkrawtyco(Symbol(typeToFirstOrderString(ty)), 0)
    }

  def TypeToFOLType(ty : Type) : Type = {
    ty match {
      case _ if ty.sortp => ty
      case _ => Type.mktyap(TypeToSort(ty), List())
    }
  }

  /**
   * For (nat × (nat → bool)) → int the name is nat_×_[nat_→_bool]_→_int. Only argument positions
   * are bracketed, and polymorphic types raise a Typeerror.
   */
  private def typeToFirstOrderString(typ: Type): String = typ match {
    case Funtype(typelist, typ) => typelist.map(typeToFirstOrderStringBrackets).mkString("_×_") + "_→_" + typeToFirstOrderString(typ)
    case Sorttype(so) => so.sortsym.name
    case _ => throw Typeerror("Unsupported polymorphic type in typeToFirstOrderString")
  }

  private def typeToFirstOrderStringBrackets(typ: Type): String = typ match {
    case Funtype(typelist, typ) => "[" + typelist.map(typeToFirstOrderStringBrackets).mkString("_×_") + "_→_" + typeToFirstOrderString(typ) + "]"
    case Sorttype(so) => so.sortsym.name
    case _ => throw Typeerror("Unsupported polymorphic type in typeToFirstOrderStringBrackets")
  }
}
