/*
 * Holds an immutable specification with a parameter spec, used specs, data sort definitions,
 * comments, generated axioms, signatures, generators, axioms, declarations and labelled
 * assertions. Renaming returns a copy and keeps the assertions in step with the new name.
 * Preparation hands this object to the given Prepenv. Base-contract lookup searches the generated
 * axioms.
 */
package kiv.spec

import kiv.expr.Op
import kiv.expr.Xov
import kiv.parser.Location
import kiv.parser.Machine
import kiv.printer.Prepenv
import kiv.printer.Prepobj
import kiv.prog.Anydeclaration
import kiv.prog.SpecAssertions
import kiv.proof.Seq
import kiv.signature.Signature

case class GendataSpec5(override val specname: String,
                        override val parameterspec: Spec,
                        override val usedspeclist: List[Spec],
                        override val availablesubmachines_direct: List[Machine],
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
   * The old name is read from this instance before copy replaces it. This lets
   * rename_spec_labassertions map assertions tied to the old name onto the new one.
   */
  override def setSpecname(name: String): Spec = copy(specname=name, annotations=SpecAssertions.rename_spec_labassertions(annotations, specname, name))

  override def gendataspecp: Boolean = true

  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_gendataspec(container, pos, this)

  override def findBaseContract(baseContractName: String, specnameOpt: Option[String], extratheorems: List[Theorem], baseContractNameLocOpt: Option[Location]): Theorem = {
    val potentialContracts = genaxiomlist
    // Only genaxiomlist serves as the candidate contracts. The parameter spec is placed ahead of
    // the used specs in the list handed to the six-argument overload.
    findBaseContract(baseContractName, specnameOpt, potentialContracts, extratheorems, parameterspec::usedspeclist, baseContractNameLocOpt)
  }

}
