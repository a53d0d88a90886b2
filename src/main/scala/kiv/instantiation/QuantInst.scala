package kiv.instantiation

import kiv.expr.{Expr, Xov}
import kiv.kivstate.{Options, Systeminfo}
import kiv.simplifier.{Datasimpstuff, Forwardsimpinfo}
import kiv.signature.GlobalSig
import kiv.util.Basicfuns.orl

/**
 * Bookkeeping of the quantifier instantiation heuristic: the goal records, for each quantified
 * formula, the term lists already used to instantiate its variables (substinfo).
 */
object QuantInst {

  /** The term lists already used for fma. */
  def get_used_substs(fma : Expr, substinfo : List[(Expr, List[List[Expr]])]) : List[List[Expr]] =
    substinfo.find(_._1 == fma).map(_._2).getOrElse(Nil)

  /** The substitutions whose terms for vars (in their order) have not been used yet. */
  def remove_used_substs(substs : List[Substres], vars : List[Xov], used : List[List[Expr]]) : List[Substres] =
    substs.filterNot(res => used.contains(SubstitutionFct.get_ordered_terms(vars, res.substreslist)))

  /** The instances whose terms for vars (in their order) have not been used yet. */
  def remove_used_insts(insts : List[Instres], vars : List[Xov], used : List[List[Expr]]) : List[Instres] =
    insts.filterNot(res => used.contains(SubstitutionFct.get_ordered_instterms(vars, res.instreslist)))

  /**
   * The substitutions for an induction hypothesis under which its order formula less_fma
   * simplifies to true, with the formulas ant_list as the antecedent.
   */
  def get_real_subst_h(substs : List[Substlist], less_fma : Expr, ant_list : List[Expr], simpstuff : Datasimpstuff,
                       sysinfo : Systeminfo, forwardinfo : Forwardsimpinfo, options : Options) : List[Substlist] = {
    val strseq = FindInsts.fltostructseq(ant_list)
    substs.filter(su =>
      orl(less_fma.subst(su.suvarlist, su.sutermlist, true, false)
            .do_simplify_fma(false, true, false, Nil, strseq, Nil, simpstuff, forwardinfo, options).sffma,
          GlobalSig.false_op).truep)
  }
}
