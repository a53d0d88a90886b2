/*
 * An immutable spec record that bundles a parameterized spec, its actual specs, a morphism, and
 * the parameter and result signatures, axioms and declarations. Renaming returns a new instance
 * rather than changing this one. Printing is handed to the given Prepenv.
 */
package kiv.spec

import kiv.prog._
import kiv.proof.Seq
import kiv.signature._
import kiv.printer.{Prepenv, Prepobj}
import kiv.parser._
 

case class ActualizedSpec5(override val specname: String,
						   override val parameterizedspec: Spec,
						   override val actualspeclist : List[Spec],
						   override val availablesubmachines_direct : List[Machine],
						   override val morphism : Morphism,
						   override val speccomment : String,
						   override val specparamsignature : Signature,
						   override val specparamaxioms : List[Seq],
						   override val specparamdecls : List[Anydeclaration],
						   override val specsignature : Signature,
                           override val specgens : List[Gen],
                           override val specaxioms : List[Seq],
                           override val specdecls : List[Anydeclaration],
						   override val speclabels : List[LabelVars1],
						   override val annotations : List[LabelAssertions2]
							 ) extends Spec {
    
		override def setSpecname (name:String): Spec = {
			/* the label assertions carry the spec name, so they are renamed along with the spec */
			val newannos = SpecAssertions.rename_spec_labassertions(annotations, specname, name)
			// copy keeps every other field as it is and returns a new object, so the receiver
			// still has its old name and annotations.
			copy (specname = name, annotations = newannos)
		}
 
    // This class always answers true here.
    override def actualizedspecp = true
 
  /**
   * Passes container and pos on unchanged and gives pe this whole object.
   */
  override def prep(container:Any, pos:Int, pe:Prepenv): Prepobj = pe.prep_actualizedspec(container, pos, this)

}
