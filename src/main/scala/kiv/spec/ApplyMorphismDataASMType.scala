/*
 * Maps a morphism over a data ASM description, sequential or concurrent, by handing each component
 * to its own apply_morphism. Invariants, guarantees, idle conditions, the termination criterion,
 * atomic guards and all ownership data are mapped. Only the concurrent isFinal flag is copied as
 * is. The explicit and established versions of each item are mapped in the same way, so the two
 * stay consistent.
 */
package kiv.spec

import kiv.dataasm.{ASMOwnedBy1, ExprOwnedBy, InvariantExpression, OwnerSort, OwnershipField}
import kiv.expr._

trait ApplyMorphismDataASMType {
  self : DataASMType =>
  def apply_morphism(morphism : Morphism) : DataASMType = self match {
    // Sequential case: a list of invariants and a guarantee, each with an established counterpart.
    case SequentialDataASM(invariants: List[NamedExpr], establishedInvariants: List[NamedExpr], explicitGuarantee: Expr, establishedGuarantee: Expr) =>
      SequentialDataASM(invariants map (_.apply_morphism(morphism)), establishedInvariants map (_.apply_morphism(morphism)),
          explicitGuarantee apply_morphism morphism, establishedGuarantee apply_morphism morphism)
    case ConcurrentDataASM(isFinal, invariants: List[NamedExpr], establishedInvariants: List[NamedExpr], explicitGuarantee: Expr,
      establishedGuarantee: Expr, idle: Expr, establishedIdle: Expr, terminationCriterion: TerminationCriterion,
      atomicguards: List[Expr], owner: Option[OwnerSort], ownershipfields: List[OwnershipField], ownedby1: List[ExprOwnedBy],
      establishedownedby1: List[ExprOwnedBy], asmownedby1: List[ASMOwnedBy1], invariantexpressions: List[InvariantExpression],
      establishedInvariantExpressions: List[InvariantExpression]) =>
      // Arguments are passed by position in the order they were matched. Swapping two of the same
      // type, such as explicit and established guarantee, would still compile, so keep the order
      // in step with the pattern.
      ConcurrentDataASM(isFinal, invariants map (_.apply_morphism(morphism)), establishedInvariants map (_.apply_morphism(morphism)),
          explicitGuarantee apply_morphism morphism, establishedGuarantee apply_morphism morphism, idle apply_morphism morphism,
          establishedIdle apply_morphism morphism, terminationCriterion apply_morphism morphism,
          atomicguards map (_.apply_morphism(morphism)),
          owner map (_.apply_morphism(morphism)), ownershipfields map (_.apply_morphism(morphism)),
          ownedby1 map (_.apply_morphism(morphism)), establishedownedby1 map (_.apply_morphism(morphism)),
          asmownedby1 map (_.apply_morphism(morphism)), invariantexpressions map (_.apply_morphism(morphism)),
          establishedInvariantExpressions map (_.apply_morphism(morphism)))
  }
}
