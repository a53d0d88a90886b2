/*
 * Builds a rule specification in four steps: it checks the new operations and rules as an
 * enrichment of the given specifications, unions their parameter and own signatures, and packs
 * everything into a RuleSpec5. The rules serve both as its theorems and as its generated axioms.
 */
package kiv.spec

import kiv.parser.PreSignature
import kiv.prog.SpecAssertions
import kiv.signature.{Csignature, Signature}
import kiv.util.{Primitive, Typeerror}

object GenerateRulespec {

  /**
   * Builds a rule specification over speclist: its rule operations (the operations of
   * csignature) are defined by the rules theoremlist, which are the generated axioms of the
   * specification.
   */
  def makerulespec(specname: String, speclist: List[Spec], csignature: Csignature, theoremlist: List[Theorem],
                   speccomment: String, presignature: Option[PreSignature] = None): Spec = {
    val sig = csignature.csigtosig
    // The empty lists stand for gens, declarations and further inputs. Any reported message aborts
    // with a Typeerror before anything is built.
    val msglocs = CheckEnrGenDataspec.check_enrichedspec(speclist, sig, Nil, theoremlist, Nil, Nil, presignature)
    if (msglocs.nonEmpty) throw Typeerror(msglocs)
    // replvars(Nil) leaves no variables in the parameter signature.
    val psig = speclist.foldLeft(Signature.empty_signature)((s, sp) => s.rawsignature_union(sp.specparamsignature)).replvars(Nil)
    val usig = speclist.foldLeft(Signature.empty_signature)((s, sp) => s.rawsignature_union(sp.specsignature))
    // Only the prefix variables of the new signature's variables, each once, remain as its
    // variable list.
    val newsig = usig.rawsignature_union(sig).replvars(sig.varlist.map(_.prefixvar).distinct)
    // The specification axioms are the rule sequents followed by the axioms of all specs in
    // speclist, with duplicates dropped.
    RuleSpec5(specname, speclist, speclist.flatMap(_.availablesubmachines), csignature.opcommentlist, csignature.varcommentlist,
              theoremlist, speccomment, theoremlist, psig,
              Primitive.detunionmap((sp: Spec) => sp.specparamaxioms)(speclist),
              Primitive.detunionmap((sp: Spec) => sp.specparamdecls)(speclist), newsig,
              Primitive.detunionmap((sp: Spec) => sp.specgens)(speclist),
              Primitive.detunion(theoremlist.map(_.theoremseq), Primitive.detunionmap((sp: Spec) => sp.specaxioms)(speclist)),
              Primitive.detunionmap((sp: Spec) => sp.specdecls)(speclist),
              SpecAssertions.labvars_speclist(speclist), SpecAssertions.annotations_speclist(speclist))
  }
}
