/*
 * A specification made from a reduction and the data ASM it produces, answering nearly every spec
 * query by delegating to reduceddataasm. Only specaxioms mixes in the base machine held by
 * reductionspec, and aggregatedASMReductions also comes from reductionspec. setSpecname returns a
 * changed copy instead of altering this instance.
 */
package kiv.spec

import kiv.dataasm._
import kiv.expr.Xov
import kiv.prog._
import kiv.printer.Prepenv
import kiv.printer.Prepobj
import kiv.proof._
import kiv.signature._
import kiv.util.Primitive._

case class ReducedDataASMSpec(override val specname: String,
                              val reductionspec: DataASMReductionSpec6,
                              override val varcommentlist: List[(Xov, String)],
                              val reduceddataasm: DataASMSpec7,
                              val dataasmtype: DataASMType,
                              val options: List[DataASMReductionOption],
                              val contractRestatements: List[ContractRestatement],
                              override val annotations: List[LabelAssertions2],
                              override val labassertions: List[LabelRangedAssertions0],
                              override val speclabels: List[LabelVars1])
    extends Spec with Renaming.RenamingReducedASM {
  override def setSpecname(name: String): Spec =
    // Annotation labels are renamed from the old specname to the new one, while labassertions and
    // speclabels are copied unchanged.
    copy(specname = name, annotations = SpecAssertions.rename_spec_labassertions(annotations, specname, name))

  /**
   * These axiom lists come from the reduced machine alone, so unlike specaxioms they leave out the
   * base machine's axioms.
   */
  override val axiomlist = reduceddataasm.axiomlist
  override val freeaxiomlist = reduceddataasm.freeaxiomlist
  override val genaxiomlist = reduceddataasm.genaxiomlist
  override val gentheoremlist = reduceddataasm.gentheoremlist
  // axioms of the base machine joined with those of the reduced machine
  override val specaxioms: List[Seq] = {
    val basedataasm = reductionspec.dataasm
    detunion(basedataasm.specaxioms, reduceddataasm.specaxioms)
  }
  override val specgens = reduceddataasm.specgens
  override val specsignature = reduceddataasm.specsignature
  override val specparamsignature = reduceddataasm.specparamsignature
  override val specparamdecls = reduceddataasm.specparamdecls
  override val specparamaxioms = reduceddataasm.specparamaxioms
  override val specdecls = reduceddataasm.specdecls

  /**
   * Returns true for every instance, marking this Spec as a reduced data ASM.
   */
  override def reduceddataasmspecp = true

  /**
   * Printing goes to the Prepenv method for this spec kind, with container and pos passed through.
   */
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_reduceddataasmspec(container, pos, this)

  override def aggregatedASMReductions = reductionspec.aggregatedASMReductions

  override def availablesubmachines_direct = reduceddataasm.availablesubmachines_direct
}
