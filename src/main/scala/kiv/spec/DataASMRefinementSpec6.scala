/*
 * Holds a data ASM refinement spec: an exported and an imported data ASM spec, a procedure or
 * program mapping, an abstraction expression, optional internal-equivalence and crash-restriction
 * expressions, and the usual spec parts. Renaming copies the instance and moves its label
 * assertions to the new name. Base-contract lookup pools obligations and theorems, and also hands
 * over the export, import and listed specs.
 */
package kiv.spec

import kiv.expr.{Expr, Xov}
import kiv.lemmabase.LemmaVariant
import kiv.parser.Location
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog.{Anydeclaration, SpecAssertions}
import kiv.proof.Seq
import kiv.signature.{Csignature, Signature}

/**
 * Only procmapping, internalequivalence and crashrestriction are new fields here; every other
 * parameter overrides a Spec member.
 */
case class DataASMRefinementSpec6(override val specname:String,override val exportspec:DataASMSpec7,override val importspec:DataASMSpec7,
                                  procmapping:List[ProcOrProgMapping],override val abstraction:Expr,internalequivalence:Option[Expr],crashrestriction:Option[Expr],override val csignature:Csignature,
                                  override val obligations:List[Theorem],
                                  override val theoremlist:List[Theorem],override val contracttheoremlist:List[ContractTheorem],override val lemmavariantlist:List[LemmaVariant],override val gentheoremlist:List[Theorem],
                                  override val speclist:List[Spec],override val availablesubmachines_direct:List[kiv.parser.Machine],
                                  override val decllist:List[Anydeclaration],override val annotations:List[LabelAssertions2],override val labassertions:List[LabelRangedAssertions0],override val speccomment:String,
                                  override val specparamsignature:Signature,override val specparamaxioms:List[Seq],override val specparamdecls:List[Anydeclaration],
                                  override val specsignature:Signature,override val specgens:List[Gen],override val specaxioms:List[Seq],override val specdecls:List[Anydeclaration],
                                  override val speclabels:List[LabelVars1]) extends Spec {
  // renaming also moves the label assertions over to the new spec name
  override def setSpecname(name: String): Spec = copy(specname = name, annotations = SpecAssertions.rename_spec_labassertions(annotations, specname, name), labassertions = SpecAssertions.rename_spec_labelrangedassertions(labassertions, specname, name))
  /**
   * Printing preparation is delegated to the refinement-specific routine of the Prepenv, passing
   * this instance along.
   */
  override def prep(container:Any,pos:Int,pe:Prepenv):Prepobj = pe.prep_dataasmrefinementspec(container, pos, this)

  /**
   * Lets callers test for this spec kind without pattern matching.
   */
  override def dataasmrefinementspecp = true

  override def findBaseContract(baseContractName: String, specnameOpt: Option[String],  extratheorems: List[Theorem], baseContractNameLocOpt: Option[Location]): Theorem = {
    // Candidates are the proof obligations followed by the ordinary theorems.
    val potentialContracts = obligations ++ theoremlist
    // Calls the wider overload, adding the export spec, the import spec and then speclist as the
    // specs to consult.
    findBaseContract(baseContractName, specnameOpt, potentialContracts, extratheorems, exportspec :: importspec :: speclist, baseContractNameLocOpt)
  }

  /**
   * Variable comments come only from the csignature.
   */
  override def varcommentlist: List[(Xov, String)] = csignature.varcommentlist
}
