package kiv.spec

import kiv.prog.LabelOptions.LabelOptions

/** The options of a data ASM reduction (reduced data ASM specification). */
sealed abstract class DataASMReductionOption {
  /** The option keeps the labels of the reduced declarations. */
  def keeplabelp: Boolean = false
  /** The option labels the reduced declarations anew. */
  def relabelp: Boolean = false
}

/** The declarations of the reduced data ASM are labelled anew, as options says. */
case class LabelReducedDeclarations0(options: LabelOptions) extends DataASMReductionOption {
  override def relabelp: Boolean = true
}

/** The labels are kept, with the annotations of the kinds keepAnnotations. */
case class KeepLabels(keepAnnotations: List[AnnotationType]) extends DataASMReductionOption {
  override def keeplabelp: Boolean = true
}

/** Movers are inferred with the more sophisticated reductions. */
case object SophisticatedReductions extends DataASMReductionOption

/** Atomic blocks are built extended (as the atoms option of a reduction). */
case object BuildExtendedAtoms extends DataASMReductionOption

/** The kinds of annotations of labels. */
sealed abstract class AnnotationType
case object Invariants extends AnnotationType
case object Cuts extends AnnotationType
case object Contracts extends AnnotationType
