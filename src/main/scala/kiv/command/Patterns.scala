package kiv.command

import kiv.expr.{Variables, Xov}
import kiv.heuristic.{Pattern, PatternEntries}
import kiv.lemmabase.{Lemmabase, Speclemmabase}
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList
import kiv.mvmatch._
import kiv.printer.Prettyprint.lformat
import kiv.project.Unitname
import kiv.proof.Seq
import kiv.util.Basicfuns.{orl, print_info_anyfail}

/** The patterns of a unit's pattern file, made ready for the pattern heuristic. */
object Patterns {

  /**
   * Each pattern becomes schematic: its variables become meta variables (those used as terms
   * term meta variables; bound ones variable meta variables, not flexible when a lambda binds
   * them), in its formulas and its rule argument. The lemmas its rule argument names get their
   * sequents, from the unit's base or, for a lemma of a specification instance, from that
   * instance's base. Fails with a message for a lemma that does not exist.
   */
  def convert_modspec(unitname: Unitname, entries: PatternEntries, base: Lemmabase,
                      spbases: List[Speclemmabase]): PatternEntries = {
    def lemma_seq(optspecinst: Option[(String, String)], lemname: String): Seq =
      orl(optspecinst match {
            case Some((specname, instname)) => spbases.get_speclemma_plus(specname, instname, lemname)
            case None => base.thelemmas.get_lemma(lemname).thelemma
          },
          print_info_anyfail("Patterns", lformat("The patterns of ~A name the theorem ~A, which does not exist.",
                                                 unitname.pp_unitname, lemname)))
    PatternEntries(entries.patternentries.map {
      case Pattern(needant, needsuc, forbant, forbsuc, rulename, rulearg, unique, once) =>
        val fmas = needant ::: needsuc ::: forbant ::: forbsuc
        val (termvars, varvars, lamvars) =
          fmas.foldLeft((List[Xov](), List[Xov](), List[Xov]()))((acc, fma) => fma.patspec_vars(acc._1, acc._2, acc._3))
        val vars = termvars ::: varvars ::: lamvars
        val mvs: List[PatExpr] = Variables.newnicemvs(termvars) ::: Variables.newnicevarmvs(varvars ::: lamvars, lamvars)
        def mvtise(pats: List[PatExpr]) = pats.map(_.mvtise_patspec(vars, mvs))
        val newarg = (if (rulearg == kiv.rule.Emptyarg) rulearg else rulearg.mvtise_patspec(vars, mvs)) match {
          case PatApplyLemmaarg(osi, name, _, sulist, addprecondsp) =>
            PatApplyLemmaarg(osi, name, lemma_seq(osi, name), sulist, addprecondsp)
          case PatRewritearg(osi, name, _, sulist, rotatep, pathsplus) =>
            PatRewritearg(osi, name, lemma_seq(osi, name), sulist, rotatep, pathsplus)
          case other => other
        }
        Pattern(mvtise(needant), mvtise(needsuc), mvtise(forbant), mvtise(forbsuc), rulename, newarg, unique, once)
      case entry => entry
    })
  }
}
