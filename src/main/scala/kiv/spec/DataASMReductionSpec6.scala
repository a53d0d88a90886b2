/*
 * Defines a data ASM reduction specification whose logical content comes from basespec, while it
 * keeps its own name, machines, obligations and label data. Renaming rewrites label annotations,
 * and its reductions are merged with those aggregated by basespec.
 */
package kiv.spec

import kiv.dataasm.Reduction
import kiv.dataasm.reductions.DataASMAtomsOption
import kiv.expr.Xov
import kiv.parser.Machine
import kiv.printer.Prepenv
import kiv.printer.Prepobj
import kiv.prog.{Proc, SpecAssertions}
import kiv.util.Primitive.detunion

case class DataASMReductionSpec6(override val specname : String,
                                  val basespec : Spec,
                                  override val availablesubmachines_direct : List[Machine],
                                  override val varcommentlist : List[(Xov, String)],
                                  val dataasm : DataASMSpec7,
                                  val inlinecalls : List[Proc],
                                  val reductions : List[Reduction],
                                  val options : List[DataASMAtomsOption],
                                  override val obligations : List[Theorem],
                                  override val annotations : List[LabelAssertions2],
                                  override val labassertions : List[LabelRangedAssertions0],
                                  override val speclabels : List[LabelVars1])
  extends Spec {


  /**
   * These are taken from basespec when the object is built, and the copy made in setSpecname reads
   * them again from the same basespec.
   */
  override val specaxioms = basespec.specaxioms
  override val specgens = basespec.specgens
  override val specsignature = basespec.specsignature
  override val specparamsignature = basespec.specparamsignature
  override val specparamdecls = basespec.specparamdecls
  override val specparamaxioms = basespec.specparamaxioms
  override val specdecls = basespec.specdecls

  override def setSpecname(name : String) : Spec =
    // The current specname is passed as the old name, so the annotations are relabelled from it to
    // the new name.
    copy(specname = name,
      annotations = SpecAssertions.rename_spec_labassertions(annotations, specname, name))

  override def dataasmreductionspecp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_dataasmreductionspec(container, pos, this)


  /**
   * Reductions declared here are combined through detunion with those that basespec aggregates.
   */
  override def aggregatedASMReductions : List[Reduction] = detunion(reductions, basespec.aggregatedASMReductions)
}
