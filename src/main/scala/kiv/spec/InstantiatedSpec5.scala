/*
 * Records a specification obtained by instantiating a parameterized spec with actual specs through
 * a mapping, with the resulting signature, axioms, declarations, labels, annotations and generated
 * proof-obligation lists. Renaming rewrites the label assertions to match the new name, and
 * printing is handed to the printer environment.
 */
package kiv.spec

import kiv.parser.Machine
import kiv.prog.{Anydeclaration, SpecAssertions}
import kiv.printer.{Prepenv, Prepobj}
import kiv.proof.Seq
import kiv.signature.Signature

/**
 * export_conditions is a plain field holding sequents, while the other condition lists override
 * Spec members and hold Theorems.
 */
case class InstantiatedSpec5 (override val specname: String,
							  override val parameterspeclist: List[Spec],
							  override val parameterizedspec: Spec,
							  override val actualspeclist: List[Spec],
							  override val availablesubmachines_direct: List[Machine],
							  override val mapping: Mapping,
							  override val speccomment: String,
							  override val specparamsignature: Signature,
							  override val specparamaxioms: List[Seq],
							  override val specparamdecls: List[Anydeclaration],
							  override val termination_conditions: List[Theorem],
							  override val existence_conditions: List[Theorem],
							  override val congruence_conditions: List[Theorem],
							  override val uniform_conditions: List[Theorem],
							  val export_conditions: List[Seq],
							  override val decl_conditions: List[Theorem],
							  override val noethpred_conditions: List[Theorem],
							  override val specsignature: Signature,
							  override val specgens: List[Gen],
							  override val specaxioms: List[Seq],
							  override val specdecls: List[Anydeclaration],
							  override val speclabels: List[LabelVars1],
							  override val annotations: List[LabelAssertions2]) extends Spec {
  /**
   * Inside copy, specname still reads the old name, so annotations are renamed from old to new.
   */
  override def setSpecname(name : String): Spec = copy(specname=name, annotations=SpecAssertions.rename_spec_labassertions(this.annotations, specname, name))
  override def instantiatedspecp = true
  /**
   * Passes container and pos through unchanged.
   */
  override def prep(container:Any,pos:Int,pe:Prepenv):Prepobj = pe.prep_instantiatedspec(container,pos,this)
}
