package kiv.tl

import kiv.expr.FormulaFct

/**
 * Normal forms of a formula: in dnf (the antecedent) a disjunction whose disjuncts are handled one
 * by one, in cnf (the succedent) a conjunction whose conjuncts are.
 */
object CalcDnfCnf {

  def calc_dnf_handle_fun_tlseq(handle_f: Tlstate[Tlseq] => Tlstate[Tlseq], x0: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val env = x0.st_obj.tlseq_env
    val xpr = x0.st_obj.tlseq_expr
    val parts = if (x0.st_dnfp) xpr.split_disjunction else xpr.split_conjunction
    val results = parts.map(part => handle_f(x0.setSt_obj(Tlseq(env, part))))
    val newparts = results.map(_.st_obj.tlseq_expr)
    val newxpr = if (x0.st_dnfp) FormulaFct.mk_t_f_disjunction(newparts) else FormulaFct.mk_t_f_conjunction(newparts)
    val used = results.foldLeft(x0.st_used)((us, st) => us ++ st.st_used.filterNot(us.contains(_)))
    x0.setSt_obj(Tlseq(env, newxpr)).setSt_used(used)
  }
}
