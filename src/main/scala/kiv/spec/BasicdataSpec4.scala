/*
 * A parameterless data specification that implements Spec by holding every part as a constructor
 * field. Its data sorts are defined over usedspeclist. Printing goes through the Prepenv. Renaming
 * moves the labelled annotations along with the name. Its submachines and base contracts are
 * looked up through its used specifications.
 */
package kiv.spec

import kiv.expr.{Op, Xov}
import kiv.parser.{Location, Machine}
import kiv.prog.{Anydeclaration, SpecAssertions}
import kiv.proof.Seq
import kiv.signature.Signature

/** A data specification without parameter: data sorts defined over the used specifications. */
case class BasicdataSpec4(override val specname: String,
                          override val usedspeclist: List[Spec],
                          override val datasortdeflist: List[Datasortdef],
                          override val varcommentlist: List[(Xov, String)],
                          override val sizefctcommentlist: List[(Op, String)],
                          override val lessprdcommentlist: List[(Op, String)],
                          override val speccomment: String,
                          override val genaxiomlist: List[Theorem],
                          override val specparamsignature: Signature,
                          override val specparamaxioms: List[Seq],
                          override val specparamdecls: List[Anydeclaration],
                          override val specsignature: Signature,
                          override val specgens: List[Gen],
                          override val specaxioms: List[Seq],
                          override val specdecls: List[Anydeclaration],
                          override val speclabels: List[LabelVars1],
                          override val annotations: List[LabelAssertions2])
  extends Spec {

  /**
   * Printing uses the environment's basic data spec case, with this spec passed as the object to
   * print.
   */
  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv): kiv.printer.Prepobj = pe.prep_basicdataspec(container, pos, this)

  override def setSpecname(name: String): Spec =
    // The annotations carry the specification name, so they are renamed from the old specname to
    // the new name in the same copy. Copying only the name would leave them tied to the old name.
    copy(specname = name, annotations = SpecAssertions.rename_spec_labassertions(annotations, specname, name))

  override def basicdataspecp = true

  /** The machines come from the used specifications. */
  override def availablesubmachines_direct: List[Machine] = usedspeclist.flatMap(_.availablesubmachines)

  override def findBaseContract(baseContractName: String, specnameOpt: Option[String], extratheorems: List[Theorem], baseContractNameLocOpt: Option[Location]): Theorem =
    // Forwards to the six-argument findBaseContract and adds this spec's generated axioms and its
    // used specifications as the extra arguments.
    findBaseContract(baseContractName, specnameOpt, genaxiomlist, extratheorems, usedspeclist, baseContractNameLocOpt)
}
