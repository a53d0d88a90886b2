package kiv.spec

import kiv.prog.{Anydeclaration, SpecAssertions, TheoremsFromDecls}
import kiv.signature.{Csignature, GlobalSig}
import kiv.util.Typeerror

object BasicspecConstr {

  /**
   * Builds a basic specification (using no other specification) from its signature, generation
   * clauses, axioms, theorems and declarations, after checking them; the axioms of freely
   * generated sorts are generated.
   */
  def mkbasicspec(specname: String, csignature: Csignature, cgenlist: List[Cgen], axiomlist: List[Theorem],
                  atheoremlist: List[Theorem], rawdecllist: List[Anydeclaration], speccomment: String,
                  labassertions: List[LabelRangedAssertions0]): Spec = {
    val sig = csignature.csigtosig
    val theoremlist = TheoremsFromDecls.add_theorems_from_decls(atheoremlist, rawdecllist)
    val gens = cgenlist.map(_.gen)
    val msglocs = CheckEnrGenDataspec.check_enrichedspec(Nil, sig, gens, axiomlist, theoremlist, rawdecllist, None)
    if (msglocs.nonEmpty) throw Typeerror(msglocs)
    val freeaxioms = GlobalSig.withCurrentSig(sig,
      { GenerateAxioms.generate_freeaxioms_enrichedspec(Nil, sig, gens, axiomlist, rawdecllist) })
    val (decllist, annotations, speclabels) = SpecAssertions.extractAnnotations(specname, rawdecllist, labassertions, Nil, Nil)
    BasicSpec3(specname, csignature, cgenlist, axiomlist, theoremlist, rawdecllist, decllist, annotations, labassertions,
               speccomment, freeaxioms, speclabels)
  }
}
