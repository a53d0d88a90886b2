package kiv.dataasm

import kiv.expr.{Expr, Op, Type, Xov}
import kiv.spec._
import kiv.util.KivType

/* The ownership clauses of a concurrent data ASM (DataASMType): who owns the state, which fields
   are owned, and which expressions or submachines are owned by which owner. */

/** The sort of the owners (threads) with the predicates that say that an owner may read and
 *  write, and the rely of the owner. */
case class OwnerSort(owner: Type, readp: Op, writep: Op, rely: Op)
  extends KivType with ApplyMappingOwnerSort with ApplyMorphismOwnerSort

/** A field whose values are owned, with the predicate that tells the owner of a value. */
case class OwnershipField(field: Expr, predicate: Option[Op])
  extends KivType with ApplyMappingOwnershipField with ApplyMorphismOwnershipField

/** The expression ownee is owned by owner; guardedstate is the state variable it is part of. */
case class ExprOwnedBy(ownee: Expr, owner: Expr, guardedstate: Xov, predicate: Option[Op])
  extends KivType with ApplyMappingExprOwnedBy {
  def apply_morphism(morphism: Morphism): ExprOwnedBy =
    ExprOwnedBy(ownee apply_morphism morphism, owner apply_morphism morphism,
                guardedstate ap_morphism_xov morphism, predicate map (_ ap_morphism_op morphism))
}

/** The submachine ownee is owned by owner, which guards the submachine's state variables. */
case class ASMOwnedBy1(ownee: Symbol, owner: Expr, guardedstate: List[Xov], predicate: Option[Op])
  extends KivType with ApplyMappingASMOwnedBy1 with ApplyMorphismASMOwnedBy1

/** An expression whose value no step of another thread changes, for all values of the
 *  quantified variables. */
case class InvariantExpression(expr: Expr, quantified: List[Xov])
  extends KivType with ApplyMappingInvariantExpression {
  def apply_morphism(morphism: Morphism): InvariantExpression =
    InvariantExpression(expr apply_morphism morphism, quantified map (_ ap_morphism_xov morphism))

  /** Each quantified variable bound to itself, as mover patterns bind them. */
  def bound: List[(Xov, Expr)] = quantified.map(x => (x, x))
}
