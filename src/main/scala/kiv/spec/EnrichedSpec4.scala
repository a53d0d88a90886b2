/*
 * An enriched specification as an immutable case class that holds its imported specs, signatures,
 * generators, axioms, theorems, declarations and label assertions. Renaming builds a copy and
 * carries the label assertions over to the new name. Print preparation is handed to the Prepenv.
 * Base-contract lookup pools this spec's own axioms and theorems and passes them, with the
 * imported specs, to the inherited search.
 */
package kiv.spec

import kiv.parser.{Location, Machine}
import kiv.printer.Prepenv
import kiv.prog.{Anydeclaration, SpecAssertions}
import kiv.proof.Seq
import kiv.signature._

/**
 * Blank lines split the fields into three groups; copy in setSpecname leaves every field it does
 * not name unchanged.
 */
case class EnrichedSpec4(override val specname:String,
                         override val speclist:List[Spec],
                         override val availablesubmachines_direct:List[Machine],
                         override val csignature:Csignature,
                         override val cgenlist:List[Cgen],
                         override val axiomlist:List[Theorem],
                         override val theoremlist:List[Theorem],
                         override val rawdecllist:List[Anydeclaration],
                         override val decllist:List[Anydeclaration],
                         override val annotations:List[LabelAssertions2],
                         override val labassertions: List[LabelRangedAssertions0],
                         override val speccomment:String,

                         override val freeaxiomlist:List[Theorem],
                         override val specparamsignature:Signature,
                         override val specparamaxioms:List[Seq],
                         override val specparamdecls:List[Anydeclaration],

                         override val specsignature:Signature,
                         override val specgens:List[Gen],
                         override val specaxioms:List[Seq],
                         override val specdecls:List[Anydeclaration],
                         override val speclabels:List[LabelVars1])
                extends Spec {

  // renaming also moves the spec's label assertions to the new name
  override def setSpecname(name:String): Spec =
    // Inside copy, specname still holds the old name, so each rename call maps from the old name
    // to the new one.
    copy(specname=name,
          annotations=SpecAssertions.rename_spec_labassertions(annotations,specname,name),
          labassertions=SpecAssertions.rename_spec_labelrangedassertions(labassertions,specname,name))

  /**
   * Always returns true for this class.
   */
  override def enrichedspecp = true

  override def prep(container:Any,pos:Int,pe:Prepenv) = pe.prep_enrichedspec(container,pos,this)

  override def findBaseContract(baseContractName: String, specnameOpt: Option[String], extratheorems: List[Theorem], baseContractNameLocOpt: Option[Location]): Theorem = {
    // The pool is axioms, then theorems, then free axioms, with duplicates kept.
    val potentialContracts = axiomlist ++ theoremlist ++ freeaxiomlist
    // Calls the overload that also takes the imported speclist.
    findBaseContract(baseContractName, specnameOpt, potentialContracts ,extratheorems, speclist, baseContractNameLocOpt)
  }
}
