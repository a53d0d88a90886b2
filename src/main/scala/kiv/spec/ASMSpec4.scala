/*
 * Defines the Spec case for an ASM specification, an immutable record whose constructor parameters
 * all override Spec members. Renaming goes through copy, so each rename yields a new instance,
 * with the label assertions rewritten to follow the new name. Preparation is handed to the given
 * Prepenv's ASM-specific routine with this record.
 */
package kiv.spec

import kiv.expr.{Expr, Xov}
import kiv.parser.Machine
import kiv.printer.Prepenv
import kiv.proof.Seq
import kiv.prog.{Anydeclaration, Proc, SpecAssertions}
import kiv.signature.{Csignature, Signature}

case class ASMSpec4(override val specname: String, override val asmproc: Proc, override val speclist : List[Spec], override val availablesubmachines_direct : List[Machine], override val csignature: Csignature, override val inputvarlist : List[Xov], override val state: List[Xov], override val initpred : Expr, override val finalpred : Expr, override val asmruleproc : Proc, override val rawdecllist: List[Anydeclaration], override val decllist: List[Anydeclaration], override val annotations: List[LabelAssertions2], override val labassertions: List[LabelRangedAssertions0], override val speccomment: String,
                    override val specparamsignature: Signature, override val specparamaxioms: List[Seq], override val specparamdecls: List[Anydeclaration], override val specsignature: Signature, override val specgens: List[Gen], override val specaxioms: List[Seq], override val specdecls: List[Anydeclaration], override val speclabels: List[LabelVars1]) extends Spec {

    /**
     * Inside copy, the bare specname still refers to this instance's current name, so both rename
     * helpers receive the old name and the new one; every other field is carried over unchanged.
     */
    override def setSpecname(name : String): Spec = copy(specname = name, annotations = SpecAssertions.rename_spec_labassertions (annotations, specname, name),
        labassertions = SpecAssertions.rename_spec_labelrangedassertions (labassertions, specname, name))
    override def asmspecp = true

    /**
     * Double dispatch: the environment chooses its ASM handling, and container and pos are passed
     * through untouched.
     */
    override def prep(container: Any, pos: Int, pe: Prepenv) = pe.prep_asmspec(container,pos,this)
}
