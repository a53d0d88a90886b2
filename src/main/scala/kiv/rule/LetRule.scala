/*
 * Applies a let rule to dynamic-logic formulas whose leading statement is a let or itllet, on
 * either side of a sequent. Each test and rule entry point hands RuleGenerator the shared
 * predicate dl_let_pred and, for rules, a premise builder from modify_dl_let_hoare_fun. That
 * builder renames clashing declared variables and replaces the let by its body. It returns
 * (formula, old variables, new variables) triples: one main premise plus one per exception
 * condition of the renamed terms. The leftp flag picks conjunctions for antecedent formulas and
 * implications for succedent ones.
 */
package kiv.rule

import kiv.expr.{Expr, ExprConstrs, FormulaFct, Op, SubstRepl, Variables, WPFma, Xov}
import kiv.kivstate.Devinfo
import kiv.prog.Throw0
import kiv.proof.Goalinfo
import kiv.proof.Seq
import kiv.proof.Tree
import kiv.util.Primitive.detunion
import kiv.util.Primitive.detunion_eq
import kiv.util.Primitive.detintersection_eq

object LetRule {

  
  private
  def dl_let_pred(phi : Expr,devinfo : Devinfo) : Boolean =
    // Holds only for WP formulas whose leading sequential statement is a let or an itllet.
    phi.WPFmap && (phi.leading_seq_stm_phi.letp || phi.leading_seq_stm_phi.itlletp)

  def dl_let_r_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3: Rulearg): Testresult =
      RuleGenerator.gen_test_arg_right(dl_let_pred _)(x0, x1, x2, x3)

  def dl_let_l_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3: Rulearg): Testresult =
      RuleGenerator.gen_test_arg_left(dl_let_pred _)(x0, x1, x2, x3)

  def dl_let_r_test(x0 : Seq, x1 : Goalinfo,x2 : Devinfo): Testresult =
    RuleGenerator.gen_test_right(dl_let_pred _)(x0, x1,x2)

  def dl_let_l_test(x0 : Seq, x1 : Goalinfo,x2 : Devinfo): Testresult =
    RuleGenerator.gen_test_left(dl_let_pred _)(x0, x1,x2)

  /**
   * The flag false makes the builder produce the implication-form premises used for succedent
   * formulas.
   */
  def dl_let_r_rule_arg(x0: Seq, x1: Goalinfo, x2: Testresult,x3 : Devinfo, x4: Rulearg): Ruleresult =
    RuleGenerator.gen_rule_rename_arg(Rightloc,"let right",modify_dl_let_hoare_fun(false))(x0, x1, x2,x3, x4)

  /**
   * The flag true makes the builder produce the conjunction-form premises used for antecedent
   * formulas.
   */
  def dl_let_l_rule_arg(x0: Seq, x1: Goalinfo, x2: Testresult,x3 : Devinfo, x4: Rulearg): Ruleresult =
    RuleGenerator.gen_rule_rename_arg(Leftloc,"let left",modify_dl_let_hoare_fun(true))(x0, x1, x2,x3, x4)

  /**
   * Without an argument, the generator finds the formula with dl_let_pred and then calls the
   * argument version.
   */
  def dl_let_r_rule(x0: Seq, x1: Goalinfo, x2: Testresult,x3 : Devinfo): Ruleresult =
    RuleGenerator.gen_rule_right("let right",dl_let_pred _,dl_let_r_rule_arg _)(x0, x1, x2,x3)

  def dl_let_l_rule(x0: Seq, x1: Goalinfo, x2: Testresult,x3 : Devinfo): Ruleresult =
    RuleGenerator.gen_rule_left("let left",dl_let_pred _,dl_let_l_rule_arg _)(x0, x1, x2,x3)

  /**
   * Left and right updates are the same generic goal-info update.
   */
  def update_dl_let_r_rule(x0: Tree, x1: Goalinfo, x2: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(x0, x1, x2)

  def update_dl_let_l_rule(x0: Tree, x1: Goalinfo, x2: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(x0, x1, x2)

   def modify_dl_let_hoare_fun(leftp:Boolean)(phi:Expr,restseq:Seq,devinfo : Devinfo) : List[(Expr,List[Xov],List[Xov])] = {
     // (let (z1,...,f(y1,...,yn),...,zk==t) alpha) phi    or
     // <let (z1,...,f(y1,...,yn),...,zk==t) alpha> phi
     //    ->
     // Delta_f and \forall f',y1',...,yn': Delta_f -> (\tau_f[f'/f,yi/yi'] -> phi[f'/f,yi/yi', \tau_Gamma])
     //   [for every exception Excn(t) \in \epsilon_f, an additional premise
     //    \forall f', yi': Delta_f & (\tau_f[f'/f,yi'/yi] -> phi(Excn(t))[f'/f,yi'/yi') ]
     //  or
     // Delta_f and \forall f',y1',...,yn': Delta_f & (\tau_f[f'/f,yi/yi'] & phi[f'/f,yi/yi', \tau_Gamma])
     //  and
     // for every exception Excn(t) \in \epsilon_f, an additional premise
     //    \forall f', yi': f'/f,yi'/yi] -> phi(Excn(t))[f'/f,yi'/yi' ]

     val the_decls = phi.leading_seq_stm_phi.vdl
     // Declarations that pass vardeclp supply a variable and a term; the remaining declarations
     // supply only a variable, rvs.
     val (vds, rvds) = the_decls.partition(_.vardeclp)      //then decls are now vs:== ts
     val (vs, ts, rvs) = (vds.map(_.vari), vds.map(_.termAsExpr), rvds.map(_.vari))
     val declvs = vs ::: rvs
     val phivars = phi.vars
     // Variables of phi and of the rest of the sequent are the ones the declared names must not
     // clash with.
     val patvars = detunion_eq(phivars,restseq.vars)
     val forbvars = detunion_eq(declvs, patvars)
     // Fresh names must also avoid the declared variables themselves, so forbvars joins both sets.
     val newdeclvs = Variables.get_new_static_vars_if_needed(declvs, patvars, forbvars,devinfo,true)
     val rents = SubstRepl.replace_exprs(ts, declvs, newdeclvs, false)                        //[f'...y'../y...]\tau
     val eqcon = FormulaFct.mk_conjunction(FormulaFct.mk_equation(vs,rents))   // (z1 = y1' & ... & z_i = f'(y1',... y_k') ...)

     val renPhi = phi.replace(declvs,newdeclvs,false)        // [f'...y'_k/f...y_k]phi
     val alpha = renPhi.leading_seq_stm_phi
     val body = alpha.prog
     // The let header is dropped and its body becomes the leading statement of the renamed
     // formula.
     val fma = renPhi.asInstanceOf[WPFma].repl_leading_stm_wpfma(Some(body))
     val letType = body.typ
     val random_vars = detintersection_eq(fma.free,rvs)             //random variables still free in the formula

     val new_phi = if ((!random_vars.isEmpty) && phi.diap!=leftp) {    //diap != leftp iff <> for r or [] for left
                     if (phi.diap) ExprConstrs.mkex(random_vars,fma)  //quantify the random variables to avoid unsoundness
                     else ExprConstrs.mkall(random_vars,fma)
                   }
                   else fma

     // Definedness conditions of all renamed terms are joined into one conjunction.
     val alldelta = FormulaFct.mk_t_f_conjunction(rents.map(_.delta))
     if (leftp) {
             // Exception pairs (operation, condition) from every renamed term are merged, with
             // duplicates removed by detunion.
             val epsilon_of_renamed_taus = rents.foldLeft(List():List[(Op,Expr)])((current_epsilon,renamed_tau) => detunion(current_epsilon,renamed_tau.deltaEpsilon._2))
             val throw_prems = epsilon_of_renamed_taus.map { case (thrown_op,exception_condition) =>
                                (FormulaFct.mk_t_f_con(exception_condition,phi.asInstanceOf[WPFma].repl_leading_stm_wpfma(Some(Throw0(thrown_op,letType)))),declvs,newdeclvs) }
             // For antecedent formulas the main premise is delta and the equations and the body
             // formula, all conjoined.
             List((FormulaFct.mk_t_f_conjunction(List(alldelta,eqcon,new_phi)),declvs,newdeclvs)):::
             		 throw_prems
           }
      else {
             val epsilon_of_renamed_taus = rents.foldLeft(List():List[(Op,Expr)])((current_epsilon,renamed_tau) => detunion(current_epsilon,renamed_tau.deltaEpsilon._2))
             val throw_prems = epsilon_of_renamed_taus.map { case (thrown_op,exception_condition) =>
                                (FormulaFct.mk_t_f_imp(exception_condition,phi.asInstanceOf[WPFma].repl_leading_stm_wpfma(Some(Throw0(thrown_op,letType)))),declvs,newdeclvs) }
             // For succedent formulas the equations and delta together imply the body formula;
             // each throw premise is likewise an implication.
             List((FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_con(eqcon,alldelta),new_phi),declvs,newdeclvs)):::
             		 throw_prems
           }
   }
}
