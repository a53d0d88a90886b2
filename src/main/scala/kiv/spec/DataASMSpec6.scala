/*
 * Turns a loaded 32-slot array into a DataASMSpec7. The array is read by position, and each slot
 * is cast to its field type. Two values the array does not hold are then added: the directly
 * available submachines, derived from the spec list, and an empty list of used submachine names.
 * The fields are passed to the DataASMSpec7 constructor in array order, with the two derived
 * values placed after speclist.
 */
package kiv.spec

import kiv.expr.Xov
import kiv.lemmabase.LemmaVariant
import kiv.parser.Machine
import kiv.proof.Seq
import kiv.prog.{Anydeclaration, Opdeclaration0, OpdeclsWithAssertions}
import kiv.signature.{Csignature, Signature}

object DataASMSpec6 {
  /**
   * The pair's 32 matches the slots read, indices 0 to 31. A shorter array throws
   * ArrayIndexOutOfBoundsException. A slot holding the wrong class throws ClassCastException,
   * though list element types are erased and only fail later, on use.
   */
  def convertLoad() : (Int, Array[Any] => Any) = (32, { (fields : Array[Any]) =>
    val specname = fields(0).asInstanceOf[String]
    val name = fields(1).asInstanceOf[Symbol]
    val speclist = fields(2).asInstanceOf[List[Spec]]
    val csignature = fields(3).asInstanceOf[Csignature]
    val axiomlist = fields(4).asInstanceOf[List[Theorem]]
    val theoremlist = fields(5).asInstanceOf[List[Theorem]]
    val options = fields(6).asInstanceOf[List[DataASMOption]]
    val threadid = fields(7).asInstanceOf[Option[Xov]]
    val state = fields(8).asInstanceOf[List[Xov]]
    val localstate = fields(9).asInstanceOf[List[Xov]]
    val ghoststate = fields(10).asInstanceOf[List[Xov]]
    val dataasmtype = fields(11).asInstanceOf[DataASMType]
    val crash = fields(12).asInstanceOf[CrashSpecification]
    val rawdeclswithassertionslist = fields(13).asInstanceOf[List[OpdeclsWithAssertions]]
    val decllist = fields(14).asInstanceOf[List[Opdeclaration0]]
    val annotations = fields(15).asInstanceOf[List[LabelAssertions2]]
    val speccomment = fields(16).asInstanceOf[String]
    val obligations = fields(17).asInstanceOf[List[Theorem]]
    val freeaxiomlist = fields(18).asInstanceOf[List[Theorem]]
    val genaxiomlist = fields(19).asInstanceOf[List[Theorem]]
    val gentheoremlist = fields(20).asInstanceOf[List[Theorem]]
    val lemmavariantlist = fields(21).asInstanceOf[List[LemmaVariant]]
    val contracttheoremlist = fields(22).asInstanceOf[List[ContractTheorem]]
    val derivedtheoremlist = fields(23).asInstanceOf[List[DerivedTheorem]]
    val specparamsignature = fields(24).asInstanceOf[Signature]
    val specparamaxioms = fields(25).asInstanceOf[List[Seq]]
    val specparamdecls = fields(26).asInstanceOf[List[Anydeclaration]]
    val specsignature = fields(27).asInstanceOf[Signature]
    val specgens = fields(28).asInstanceOf[List[Gen]]
    val specaxioms = fields(29).asInstanceOf[List[Seq]]
    val specdecls = fields(30).asInstanceOf[List[Anydeclaration]]
    val speclabels = fields(31).asInstanceOf[List[LabelVars1]]
    // flatMap lets each spec contribute whatever spec2machine yields, so specs that yield nothing
    // add no machine. For example, three specs where only one yields a machine give a one-element
    // list.
    val availablesubmachines_direct = speclist flatMap Machine.spec2machine
    // Starts empty, since the array has no slot for this field.
    val used_submachines_names = List()
    DataASMSpec7(specname,name,speclist,availablesubmachines_direct, used_submachines_names,csignature,axiomlist,theoremlist,options,threadid,state,localstate,ghoststate,dataasmtype,
      crash,rawdeclswithassertionslist,decllist,annotations,speccomment,obligations,freeaxiomlist,
      genaxiomlist,gentheoremlist,lemmavariantlist,contracttheoremlist,derivedtheoremlist,
      specparamsignature,specparamaxioms,specparamdecls,
      specsignature,specgens,specaxioms,specdecls,speclabels)})
}
