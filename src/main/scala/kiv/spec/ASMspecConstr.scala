/*
 * Assembles an ASM specification from its parsed parts and the specifications it uses. The
 * parameter signature, parameter axioms, parameter declarations, generation clauses and axioms are
 * unions over the used specifications. The full signature and the declarations add the unit's own
 * signature and own declarations to those unions.
 */
package kiv.spec

import kiv.expr.{Expr, Xov}
import kiv.prog.{Anydeclaration, Proc, SpecAssertions}
import kiv.signature.{Csignature, Signature}
import kiv.util.Primitive

object ASMspecConstr {

  /**
   * Builds an ASM specification over the specifications speclist: the ASM procedure asmproc
   * runs the rule asmruleproc on the state variables until finalpred holds.
   */
  def mkasmspec(specname: String, asmproc: Proc, speclist: List[Spec], csignature: Csignature, inputvars: List[Xov],
                statevars: List[Xov], initpred: Expr, finalpred: Expr, asmruleproc: Proc,
                rawdecllist: List[Anydeclaration], speccomment: String, labassertions: List[LabelRangedAssertions0]): Spec = {
    val sig = csignature.csigtosig
    // The parameter signatures of all used specifications are merged, starting from the empty
    // signature, and replvars(Nil) then sets the merged signature's variable list to empty.
    val psig = speclist.foldLeft(Signature.empty_signature)((s, sp) => s.rawsignature_union(sp.specparamsignature)).replvars(Nil)
    val usig = speclist.foldLeft(Signature.empty_signature)((s, sp) => s.rawsignature_union(sp.specsignature))
    // The own variables are replaced by their distinct prefix variables, so variants of one prefix
    // appear once in the signature.
    val newsig = usig.rawsignature_union(sig).replvars(sig.varlist.map(_.prefixvar).distinct)
    // The raw declarations are split into declarations, annotations and labels, with the used
    // specifications' annotations and label variables passed in.
    val (decllist, annotations, speclabels) =
      SpecAssertions.extractAnnotations(specname, rawdecllist, labassertions, SpecAssertions.annotations_speclist(speclist),
        SpecAssertions.labvars_speclist(speclist))
    ASMSpec4(specname, asmproc, speclist, speclist.flatMap(_.availablesubmachines), csignature, inputvars, statevars,
             initpred, finalpred, asmruleproc, rawdecllist, decllist, annotations, labassertions, speccomment,
             psig, Primitive.detunionmap((sp: Spec) => sp.specparamaxioms)(speclist),
             Primitive.detunionmap((sp: Spec) => sp.specparamdecls)(speclist), newsig,
             Primitive.detunionmap((sp: Spec) => sp.specgens)(speclist),
             Primitive.detunionmap((sp: Spec) => sp.specaxioms)(speclist),
             Primitive.detunion(decllist, Primitive.detunionmap((sp: Spec) => sp.specdecls)(speclist)), speclabels)
  }
}
