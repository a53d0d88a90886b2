/*
 * Represents a rule specification as an immutable case class whose constructor fields override the
 * Spec members. It marks itself as a rule spec and hands printing preparation to the printer
 * environment's rule-spec handler. Renaming returns a copy.
 */
package kiv.spec

import kiv.expr._
import kiv.prog.Anydeclaration
import kiv.signature.Signature
import kiv.parser.Machine
import kiv.prog.SpecAssertions.rename_spec_labassertions
import kiv.proof.Seq

case class RuleSpec5(override val specname: String, override val speclist: List[Spec], override val availablesubmachines_direct: List[Machine],
                     override val ruleopcommentlist: List[(Op, String)], override val varcommentlist: List[(Xov, String)],
                     override val rulelist: List[Theorem],
                     override val speccomment: String, override val genaxiomlist: List[Theorem],
                     override val specparamsignature: Signature,
                     override val all_paramaxioms_rulespec: List[Seq],
                     override val all_paramdecls_rulespec: List[Anydeclaration],
                     override val specsignature: Signature,
                     override val specgens: List[Gen],
                     override val specaxioms: List[Seq],
                     override val specdecls: List[Anydeclaration],
                     override val speclabels: List[LabelVars1],
                     override val annotations: List[LabelAssertions2]) extends Spec {

  // renaming the spec also renames the spec name stored in its label assertions
  override def setSpecname(name: String):Spec = {
    // Inside copy, specname still holds the old name, so the label assertions are renamed from the
    // current name to the new one.
    copy (specname=name, annotations = rename_spec_labassertions(annotations, specname, name))}

  /**
   * Always empty; the parameter declarations passed in are kept separately in
   * all_paramdecls_rulespec.
   */
  override def specparamdecls: List[Anydeclaration] = List()

  override def rulespecp: Boolean = true

  /**
   * Passes the container and position through unchanged, together with this spec.
   */
  override def prep(container : Any, pos : Int, pe : kiv.printer.Prepenv): kiv.printer.Prepobj = pe.prep_rulespec(container, pos, this)
}
