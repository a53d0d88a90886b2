/*
 * Holds a generic specification: the parameter specification, the used ones, its own signature,
 * generation clauses, axioms, theorems and declarations, and the flattened signature, axioms,
 * declarations and labels that the spec* fields carry. Renaming keeps the annotations and
 * label-ranged assertions in step with the new name. A base contract is looked up among its own
 * axioms, theorems and free axioms, and then in the parameter specification and the used
 * specifications.
 */
package kiv.spec

import kiv.parser.{Location, Machine}
import kiv.prog.{Anydeclaration, SpecAssertions}
import kiv.proof.Seq
import kiv.signature.{Csignature, Signature}

/** A generic specification: an enrichment of the parameter specification and the used ones. */
case class GenSpec4(override val specname: String,
                    override val parameterspec: Spec,
                    override val usedspeclist: List[Spec],
                    override val availablesubmachines_direct: List[Machine],
                    override val csignature: Csignature,
                    override val cgenlist: List[Cgen],
                    override val axiomlist: List[Theorem],
                    override val theoremlist: List[Theorem],
                    override val rawdecllist: List[Anydeclaration],
                    override val decllist: List[Anydeclaration],
                    override val annotations: List[LabelAssertions2],
                    override val labassertions: List[LabelRangedAssertions0],
                    override val speccomment: String,
                    override val freeaxiomlist: List[Theorem],
                    override val specparamsignature: Signature,
                    override val specparamaxioms: List[Seq],
                    override val specparamdecls: List[Anydeclaration],
                    override val specsignature: Signature,
                    override val specgens: List[Gen],
                    override val specaxioms: List[Seq],
                    override val specdecls: List[Anydeclaration],
                    override val speclabels: List[LabelVars1])
  extends Spec {

  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv): kiv.printer.Prepobj = pe.prep_genspec(container, pos, this)

  /**
   * Inside copy, specname still refers to the current name. The two renamers therefore get the old
   * name and the new one, and the assertions follow the rename.
   */
  override def setSpecname(name: String): Spec =
    copy(specname = name,
         annotations = SpecAssertions.rename_spec_labassertions(annotations, specname, name),
         labassertions = SpecAssertions.rename_spec_labelrangedassertions(labassertions, specname, name))

  /**
   * Marks this variant as the generic one, so callers can tell it apart without matching on the
   * class.
   */
  override def genspecp = true

  /**
   * Delegates to the general lookup. The candidates are axioms, then theorems, then free axioms,
   * and the specifications to search are the parameter specification first, then the used ones in
   * order.
   */
  override def findBaseContract(baseContractName: String, specnameOpt: Option[String], extratheorems: List[Theorem], baseContractNameLocOpt: Option[Location]): Theorem =
    findBaseContract(baseContractName, specnameOpt, axiomlist ++ theoremlist ++ freeaxiomlist, extratheorems,
                     parameterspec :: usedspeclist, baseContractNameLocOpt)
}
