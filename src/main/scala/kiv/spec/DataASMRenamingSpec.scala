/*
 * A spec that stands for a renaming of a data ASM. It stores the base spec, the original and
 * renamed ASM, the variable renamings and the machine-name map. Nearly every Spec query is
 * forwarded to renamedASM, so the spec behaves as the renamed ASM, while speclist reports basespec
 * as the spec it is built on. Only the name, printing and speclist are its own.
 */
package kiv.spec

import kiv.parser.{Location, Machine}
import kiv.prog.Anydeclaration
import kiv.proof.Seq
import kiv.signature.Signature

/**
 * A renaming of the data ASM originalASM of the specification basespec: its machines are renamed
 * as asmrenaming says and its state variables as varrens. renamedASM is the renamed data ASM,
 * whose parts this specification has.
 */
case class DataASMRenamingSpec(override val specname: String,
                               basespec: Spec,
                               originalASM: DataASMSpec7,
                               renamedASM: DataASMSpec7,
                               varrens: List[Varren],
                               asmrenaming: Map[Symbol, Symbol])
  extends Spec {

  /**
   * Only the name changes; the annotations are read from renamedASM, so they are not renamed here.
   */
  override def setSpecname(name: String): Spec = copy(specname = name)

  override def dataasmrenamingspecp = true

  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv): kiv.printer.Prepobj = pe.prep_dataasmrenamingspec(container, pos, this)

  /**
   * The spec is built on basespec alone, not on the original or renamed ASM.
   */
  override def speclist: List[Spec] = List(basespec)
  /**
   * This and all following parts are read from renamedASM on each call, so replacing renamedASM in
   * a copy changes every one of them.
   */
  override def availablesubmachines_direct: List[Machine] = renamedASM.availablesubmachines_direct
  override def csignature = renamedASM.csignature
  override def axiomlist: List[Theorem] = renamedASM.axiomlist
  override def theoremlist: List[Theorem] = renamedASM.theoremlist
  override def freeaxiomlist: List[Theorem] = renamedASM.freeaxiomlist
  override def genaxiomlist: List[Theorem] = renamedASM.genaxiomlist
  override def gentheoremlist: List[Theorem] = renamedASM.gentheoremlist
  override def obligations: List[Theorem] = renamedASM.obligations
  override def state = renamedASM.state
  override def decllist: List[Anydeclaration] = renamedASM.decllist
  override def rawdecllist: List[Anydeclaration] = renamedASM.rawdecllist
  override def annotations: List[LabelAssertions2] = renamedASM.annotations
  override def labassertions: List[LabelRangedAssertions0] = renamedASM.labassertions
  override def speclabels: List[LabelVars1] = renamedASM.speclabels
  override def speccomment: String = renamedASM.speccomment
  override def specparamsignature: Signature = renamedASM.specparamsignature
  override def specparamaxioms: List[Seq] = renamedASM.specparamaxioms
  override def specparamdecls: List[Anydeclaration] = renamedASM.specparamdecls
  override def specsignature: Signature = renamedASM.specsignature
  override def specgens: List[Gen] = renamedASM.specgens
  override def specaxioms: List[Seq] = renamedASM.specaxioms
  override def specdecls: List[Anydeclaration] = renamedASM.specdecls
  /**
   * The aggregated reductions also come from renamedASM.
   */
  override def aggregatedASMReductions = renamedASM.aggregatedASMReductions

  override def findBaseContract(baseContractName: String, specnameOpt: Option[String], extratheorems: List[Theorem], baseContractNameLocOpt: Option[Location]): Theorem =
    // Base contracts are searched in renamedASM with the arguments unchanged, so they resolve
    // against the renamed declarations.
    renamedASM.findBaseContract(baseContractName, specnameOpt, extratheorems, baseContractNameLocOpt)
}
