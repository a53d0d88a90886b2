/*
 * Renames lemma names inside a proof rule's argument; names absent from the map stay unchanged.
 * Only apply-lemma, rewrite, ACI rewrite and the two-sided IlvRglemmaarg carry names here, and
 * Rulearglist recurses into its elements. Every other kind is returned as is.
 */
package kiv.lemmabase

import kiv.rule._

import scala.collection.mutable

trait RenameLemmasRulearg { self: Rulearg =>

  def rename_lemmas(renaming: mutable.HashMap[String, String]): Rulearg =
    this match {
      case a@ApplyLemmaarg(applylemmaoptspecinst, applylemmaname, _, _, _) =>
        // A name used together with a specification instance (Some) is kept; only plain names,
        // with None, are looked up in the map.
        if (applylemmaoptspecinst != None) self
        else a.copy(applylemmaname = renaming.getOrElse(applylemmaname, applylemmaname))
      case a@Rewritearg(rewriteoptspecinst, rewritelemmaname, _, _, _, _) =>
        if (rewriteoptspecinst != None) self
        else a.copy(rewritelemmaname = renaming.getOrElse(rewritelemmaname, rewritelemmaname))
      case a@IlvRglemmaarg(optspecinst_l, lemmaname_l, _, _, optspecinst_r, lemmaname_r, _, _, _) =>
        (optspecinst_l, optspecinst_r) match {
          case (None, None) =>
            a.copy(lemmaname_l = renaming.getOrElse(lemmaname_l, lemmaname_l), lemmaname_r = renaming.getOrElse(lemmaname_r, lemmaname_r))
          case (_, None) =>
            a.copy(lemmaname_r = renaming.getOrElse(lemmaname_r, lemmaname_r))
          case (None, _) =>
            a.copy(lemmaname_l = renaming.getOrElse(lemmaname_l, lemmaname_l))
          case _ =>
            self
        }
      case a@ACIRewritearg(rewriteoptspecinst, rewritelemmaname, _, _, _, _, _, _, _) =>
        if (rewriteoptspecinst != None) self
        else a.copy(rewritelemmaname = renaming.getOrElse(rewritelemmaname, rewritelemmaname))
      // These cases list the argument kinds without lemma names; a kind covered by no case would
      // throw a MatchError here.
      case Emptyarg | _: Fmaposarg | _: Fmaposlistarg => self
      case _: Annotationrulearg | _: Fmaposargarg | _: Fmafmaposarg => self
      case _: Whileinvariantarg | _: Whileinvariantextarg | _: Termarg | _: Fmalistarg => self
      case _: Vararg | _: Vartermarg | _: Varlistarg | _: Termlistarg => self
      case Rulearglist(therulearglist) => Rulearglist(therulearglist map (_.rename_lemmas(renaming)))
      case _: Substlistarg | _: Progarg | _: Indhyparg => self
      case _: Prooflemmaarg | _: Fmaarg | _: SeqSubstarg | _: Exrarg => self
      case _: Casedarg | _: Namearg | _: Varwithvarseqsarg => self
      case _: VarGenwithvarseqsarg | _: TermGenarg => self
      case _: Intsarg | _: Vdinductionarg => self
      case _: Intboolarg => self
      case _: Inserteqarg => self
      case _: RgParCompLemmaArg => self
    }

}
