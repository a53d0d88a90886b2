package kiv.spec

import kiv.signature.{Csignature, GlobalSig}
import kiv.util.Typeerror

object ComplexspecConstr {

  /**
   * The predefined specification of the booleans: the sort bool with its operations and
   * variables, which every signature holds.
   */
  lazy val BoolSpec: Spec =
    BasicspecConstr.mkbasicspec("bool",
      Csignature(List((GlobalSig.bool_sort, "")),
                 List(GlobalSig.true_rop, GlobalSig.false_rop, GlobalSig.not_rop, GlobalSig.and_rop, GlobalSig.or_rop,
                      GlobalSig.imp_rop, GlobalSig.equiv_rop).map((_, "")),
                 Nil, GlobalSig.predef_vars.map((_, "")), Nil),
      Nil, Nil, Nil, Nil, "the predefined booleans", Nil)

  /**
   * A complex specification: its data sorts come from the union generic data specification used
   * by the enrichment specObj (built from the complex specification's own parts), extint tells
   * for each used specification of the data specification whether it is used internally.
   */
  def makecomplexspec(specname: String, extint: List[Boolean], specObj: Spec): Spec = specObj match {
    case en: EnrichedSpec4 if en.speclist.length == 1 && en.speclist.head.gendataspecp =>
      val gd = en.speclist.head
      if (gd.usedspeclist.length != extint.length)
        throw Typeerror(List("makecomplexspec: " + extint.length + " flags for " + gd.usedspeclist.length + " used specifications"))
      val ps = gd.parameterspec
      val parameterspeclist = if (ps.unionenrspecp) ps.speclist else List(ps)
      ComplexSpec4(specname, parameterspeclist, en.availablesubmachines_direct, gd.usedspeclist.zip(extint),
        gd.datasortdeflist, gd.varcommentlist, gd.sizefctcommentlist, gd.lessprdcommentlist,
        en.csignature, en.cgenlist, en.axiomlist, en.theoremlist, en.rawdecllist, en.decllist, en.annotations,
        en.labassertions, en.speccomment, gd.genaxiomlist, en.freeaxiomlist,
        en.specparamsignature, en.specparamaxioms, en.specparamdecls,
        en.specsignature, en.specgens, en.specaxioms, en.specdecls, en.speclabels)
    case _ => throw Typeerror(List("makecomplexspec: no enrichment of a generic data specification"))
  }
}
