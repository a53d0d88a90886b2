package kiv.tl

import kiv.util.Hashval
import kiv.tl.OperatorFct.{hrfun_or, rfun_opt, rfun_plus}
import kiv.tl.StrategyFct.{hsfun_or, sfun_traverse}

/**
 * Brings a formula into its temporal normal form (tl-dnf/tl-cnf of a step formula, a blocked
 * formula and what holds after the step): the rules of the logics rewrite its subformulas bottom
 * up, descending with their lemmas, until none applies any more.
 */
object PrepareFma {

  val prepare_funs: List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] =
    PropSimp.prop_simp_funs ::: LTL.ltl_simp_funs ::: LTL.ltl_pre_funs ::: DL.dl_simp_funs ::: Fol.fol_complex_simp_funs

  val prepare_lem_funs: List[(Hashval, (Tlstate[Tlseq] => Tlstate[Tlseq]) => Tlstate[Tlseq] => Tlstate[Tlseq])] =
    PropBasic.prop_lem_funs ::: LTL.ltl_lem_funs ::: DL.dl_lem_funs ::: CTL.ctl_lem_funs

  def prepare_node_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_plus(hrfun_or(prepare_funs))(state)

  def prepare(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_opt(sfun_traverse(hsfun_or(prepare_lem_funs), prepare_node_fun _))(state)
}
