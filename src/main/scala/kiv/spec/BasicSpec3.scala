/*
 * Represents a specification that uses no other specification, so every specification-level view
 * is computed from its own fields and the parameter part is empty. The signature comes from the
 * concrete signature, the axioms join the ordinary and free axioms, and the declarations are the
 * processed decllist rather than rawdecllist. Renaming keeps the labelled assertions in step with
 * the new name.
 */
package kiv.spec

import kiv.parser.Location
import kiv.prog.{Anydeclaration, SpecAssertions}
import kiv.proof.Seq
import kiv.signature.{Csignature, Signature}

/**
 * A basic specification: a signature with generation clauses, axioms, theorems and declarations,
 * using no other specification. Its parameter signature is empty; its signature, generation
 * clauses, axioms and declarations are its own.
 */
case class BasicSpec3(override val specname: String,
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
                      override val speclabels: List[LabelVars1])
  extends Spec {

  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv): kiv.printer.Prepobj = pe.prep_basicspec(container, pos, this)

  /**
   * The annotations and label-ranged assertions also mention the specification's name, so they are
   * rewritten from the old name to the new one along with it.
   */
  override def setSpecname(name: String): Spec =
    copy(specname = name,
         annotations = SpecAssertions.rename_spec_labassertions(annotations, specname, name),
         labassertions = SpecAssertions.rename_spec_labelrangedassertions(labassertions, specname, name))

  override def basicspecp = true

  /**
   * No specification is used, so this view and the parameter views below are all empty.
   */
  override def speclist: List[Spec] = Nil
  override def specparamsignature: Signature = Signature.empty_signature
  override def specparamaxioms: List[Seq] = Nil
  override def specparamdecls: List[Anydeclaration] = Nil
  /** The own signature, with the prefixes of its variables (as the other kinds keep them). */
  override def specsignature: Signature = {
    val sig = csignature.csigtosig
    sig.replvars(sig.varlist.map(_.prefixvar).distinct)
  }
  override def specgens: List[Gen] = cgenlist.map(_.gen)
  override def specaxioms: List[Seq] = kiv.util.Primitive.detunion(axiomlist.map(_.theoremseq), freeaxiomlist.map(_.theoremseq))
  override def specdecls: List[Anydeclaration] = decllist

  /**
   * The axioms, theorems and free axioms are searched together, and the remaining arguments go to
   * the general overload.
   */
  override def findBaseContract(baseContractName: String, specnameOpt: Option[String], extratheorems: List[Theorem], baseContractNameLocOpt: Option[Location]): Theorem =
    findBaseContract(baseContractName, specnameOpt, axiomlist ++ theoremlist ++ freeaxiomlist, extratheorems, Nil, baseContractNameLocOpt)
}
