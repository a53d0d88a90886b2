/*
 * Defines a proof-only specification that wraps another spec and reuses its contents. It stores
 * only a name, a base specification and its own theorem list. Every other accessor returns the
 * matching value from basespec, so it reflects whatever basespec holds. Renaming makes a copy that
 * still shares the same basespec and theorems.
 */
package kiv.spec

import kiv.expr.Xov
import kiv.prog.Anydeclaration
import kiv.proof.Seq
import kiv.signature.Signature
import kiv.parser.Machine
import kiv.printer.Prepenv
import kiv.printer.Prepobj

// Proof-only specification on top of an automaton; everything except name and theorems comes from basespec
case class AutomatonProofs(override val specname: String, val basespec: Spec, override val theoremlist : List[Theorem]) extends Spec {
  /**
   * The copy keeps basespec and theoremlist, so only the name changes.
   */
  override def setSpecname(name : String) : Spec = copy(specname = name)

  override def specaxioms : List[Seq] = basespec.specaxioms
  override def specsignature : Signature = basespec.specsignature
  override def specgens: List[Gen] = basespec.specgens
  override def specparamsignature: Signature = basespec.specparamsignature
  override def specparamdecls: List[Anydeclaration] = basespec.specparamdecls
  override def specparamaxioms: List[Seq] = basespec.specparamaxioms
  override def specdecls: List[Anydeclaration] = basespec.specdecls
  override def specvars: List[Xov] = basespec.specvars
  override def speclabels: List[LabelVars1] = basespec.speclabels
  override def annotations: List[LabelAssertions2] = basespec.annotations

  /**
   * Lets other code tell this kind of spec apart without matching on its class.
   */
  override def automatonproofsp: Boolean = true

  /**
   * Dispatches to the Prepenv handler specific to this kind of spec, passing itself.
   */
  override def prep( container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_automatonproofs( container, pos, this )

  override def availablesubmachines_direct : List [Machine] = basespec.availablesubmachines_direct

}
