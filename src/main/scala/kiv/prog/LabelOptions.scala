package kiv.prog

/**
 * The options of relabelling the reduced declarations of a data ASM (see PreDataASMOption and
 * Reduced.labelConcurrentDeclaration).
 */
object LabelOptions extends Enumeration {
  type LabelOptions = Value
}
