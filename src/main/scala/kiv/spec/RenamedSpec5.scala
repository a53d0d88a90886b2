/*
 * Holds a specification renamed by a morphism: the source specification renspec, the morphism
 * itself, and the flattened parameter and own signatures, axioms, declarations, labels and
 * annotations of the result.
 */
package kiv.spec

import kiv.parser.Machine
import kiv.prog.{Anydeclaration, SpecAssertions}
import kiv.proof.Seq
import kiv.signature.Signature

/** The specification renspec renamed by morphism. */
case class RenamedSpec5(override val specname: String,
                        override val renspec: Spec,
                        override val availablesubmachines_direct: List[Machine],
                        override val morphism: Morphism,
                        override val speccomment: String,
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

  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv): kiv.printer.Prepobj = pe.prep_renamedspec(container, pos, this)

  /**
   * Only annotations are rewritten from the old name to the new one, since this variant carries no
   * label-ranged assertions.
   */
  override def setSpecname(name: String): Spec =
    copy(specname = name, annotations = SpecAssertions.rename_spec_labassertions(annotations, specname, name))

  /**
   * Marks this variant as a renamed specification for callers that test the kind.
   */
  override def renamedspecp = true
}
