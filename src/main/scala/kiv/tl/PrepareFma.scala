package kiv.tl

import kiv.util.Hashval
import kiv.tl.OperatorFct.{hrfun_or, rfun_opt, rfun_plus}
import kiv.tl.StrategyFct.{hsfun_try, sfun_traverse_prepost}

/**
 * Brings a formula into its temporal normal form (tl-dnf/tl-cnf of a step formula, a blocked
 * formula and what holds after the step): top down, the rules of the logics for the opening
 * operator (unwinding, next, a conditional's cases) apply before the subformulas are visited in
 * turn, with their lemmas; bottom up, the simplification rules apply until none applies any more.
 */
object PrepareFma {

  val prepare_pre_funs: List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] =
    LTL.ltl_pre_funs ::: List((Hashval.hashval_ite, Prop.prop_ite_posneg_fun _))

  val prepare_funs: List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] =
    PropSimp.prop_simp_funs ::: LTL.ltl_simp_funs ::: DL.dl_simp_funs ::: Fol.fol_complex_simp_funs

  val prepare_lem_funs: List[(Hashval, (Tlstate[Tlseq] => Tlstate[Tlseq]) => Tlstate[Tlseq] => Tlstate[Tlseq])] =
    PropBasic.prop_lem_funs ::: LTL.ltl_lem_funs ::: DL.dl_lem_funs ::: CTL.ctl_lem_funs

  def prepare_node_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_plus(hrfun_or(prepare_funs))(state)

  def prepare(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_opt(sfun_traverse_prepost(hsfun_try(prepare_lem_funs), hrfun_or(prepare_pre_funs), prepare_node_fun _))(state)
}
