package kiv.spec

/**
 * Sealed, so every subclass must be defined in this same file.
 */
abstract sealed class DataASMOption extends ApplyMappingDataASMOption with ApplyMorphismDataASMOption

/** The options of a data ASM specification. */
object DataASMOptions {
  case object CompleteState extends DataASMOption
  case object GuaranteedTermination extends DataASMOption
  case object GhostFreeDecls extends DataASMOption
  case object StrongInvTheorems extends DataASMOption
  case object RelyGuarInv extends DataASMOption
  case object SimpleGuarantee extends DataASMOption
  case object AtomicDeclarations extends DataASMOption
  /** The ghost variables ghostvars may be moved (as movers) in reductions. */
  case class GhostMovers(ghostvars: List[kiv.expr.Xov]) extends DataASMOption
}
