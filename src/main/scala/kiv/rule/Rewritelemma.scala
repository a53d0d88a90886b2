package kiv.rule

import kiv.expr.{Exprfuns, FormulaFct, Xov}
import kiv.instantiation.{Instlist, Substlist}
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq}
import kiv.util.Basicfuns.orl

/** Completing the instance of a lemma that matching left partly open. */
object Rewritelemma {

  /** The instances used before for the lemma on this goal (under "lemma substitutions"). */
  private def used_substs(lemma: Seq, goalinfo: Goalinfo) = {
    val lemfma = Exprfuns.mkimp(FormulaFct.mk_conjunction(lemma.ant), FormulaFct.mk_disjunction(lemma.suc))
    orl(goalinfo.get_goal_heuristic_info("lemma substitutions").thelquantinfo.filter(_._1 == lemfma).flatMap(_._2), Nil)
  }

  /**
   * The instance of the lemma's variables that the user completes (the open variables restvars
   * in particular), one of the given instances offered.
   */
  def complete_insts_and_get_match_lemma_input(lemmavars: List[Xov], insts: List[Instlist], lemmaname: String,
                                               lemma: Seq, rotp: Boolean, seqvars: List[Xov], seq: Seq,
                                               restvars: List[Xov], goalinfo: Goalinfo, devinfo: Devinfo,
                                               rulename: String): Instlist =
    RuleIO.get_instmatch_lemma_input_print_used_substs(lemmaname, lemmavars, insts, lemma, None, seqvars,
      used_substs(lemma, goalinfo), devinfo.get_unitinfo.unitinfocursig)

  /** As complete_insts_and_get_match_lemma_input, for substitutions. */
  def complete_substs_and_get_match_lemma_input(lemmavars: List[Xov], substs: List[Substlist], lemmaname: String,
                                                lemma: Seq, rotp: Boolean, seqvars: List[Xov], seq: Seq,
                                                restvars: List[Xov], goalinfo: Goalinfo, devinfo: Devinfo,
                                                rulename: String): Substlist =
    RuleIO.get_match_lemma_input_print_used_substs(lemmaname, lemmavars, substs, lemma, None, seqvars,
      used_substs(lemma, goalinfo), devinfo.get_unitinfo.unitinfocursig)
}
