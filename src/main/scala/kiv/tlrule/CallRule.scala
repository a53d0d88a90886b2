/*
 * Implements the left and right sequent rules that unfold a temporal-logic formula whose leading
 * statement is a procedure call. tl_call_pred accepts a formula when TLFct.test_callable completes
 * on it, and the RuleGenerator wrappers use that predicate to find candidate positions before
 * delegating to the _rule_arg methods. Those methods call modify_tl_call_fun to get the procedure
 * declaration and one or more replacement formulas. Each replacement goes into a copy of the
 * sequent at the same position to form one premise, and the declaration is handed to the
 * simplifier.
 */
package kiv.tlrule

import kiv.expr.{Expr, Varprogexpr, Rgdia0, Rgbox0, FormulaFct, DeltaEpsilon}
import kiv.kivstate.Devinfo
import kiv.prog.{Throw0, Anydeclaration}
import kiv.proof.{TreeConstrs, Seq, Tree, Goalinfo}
import kiv.rule.{Ruleresult, Refineredtype, Fmaposrestarg, Testresult, Rulearg, Rulerestarg, RuleGenerator, Simplifierresult}
import kiv.simplifier.CsimpDeclaration
import kiv.tl.TLFct
import kiv.util._
import kiv.util.Basicfuns._



object CallRule {

  /**
   * The tuple returned by test_callable is discarded here; only whether the call completes decides
   * the result.
   */
  def tl_call_pred(phi : Expr, devinfo:Devinfo) : Boolean = orl({ TLFct.test_callable(phi, devinfo, true, false, true); true}, false)

  def modify_tl_call_fun(phi : Expr, restseq : Seq, devinfo:Devinfo, leftp : Boolean) : Tuple2[Anydeclaration, List[Expr]] = {
    val alpha = phi.leading_stm_tlphi
    val seqallvars = restseq.allvars
    val seqvars = restseq.vars
    // Repeats the predicate's test_callable call to obtain the declaration and the topys/topzs
    // values needed for the call result.
    val (pdecl, topys, topzs) = TLFct.test_callable(phi, devinfo, true, false, true)
    val sysinfo =  devinfo.devinfosysinfo
    val lemname = sysinfo.proofname
    val specname = sysinfo.sysunitname.name
    val callType = alpha.proc.proctype.resulttype

    // Each epslist entry pairs a value passed to Throw0 with its guarding condition; fulldelta
    // guards the normal, non-throwing result exphi.
    val (epslist, fulldelta) = DeltaEpsilon.epsilonAlldeltaArglist((alpha.apl.avalueparamsAsExprs ++ alpha.apl.avarparams))
    val exphi = TLFct.compute_call_result(phi, pdecl, specname, lemname, topys, topzs, seqvars,seqallvars, true, leftp)
    
    val premlist = if (GlobalOptions.tlwithdefinedness) phi match 
    {
      // Builds a single premise, a disjunction of the delta case and one conjunction per epsilon
      // case in which the leading call is replaced by a throw; two epsilon entries give a
      // three-way disjunction.
      case _:Varprogexpr =>
        val eps_elems = epslist.map({opeps => FormulaFct.mk_t_f_con(opeps._2, phi.repl_leading_stm_phi(Some(new Throw0(opeps._1, callType)), true))})
        val delta_elem = FormulaFct.mk_t_f_con(fulldelta, exphi)
        List(FormulaFct.mk_t_f_disjunction((delta_elem::eps_elems))) 
       
      // Builds one implication premise per epsilon entry plus a final one for delta, so two
      // epsilon entries yield three premises.
      case _:       Rgbox0 =>
        val eps_prems = epslist.map({opeps => FormulaFct.mk_t_f_imp(opeps._2, phi.repl_leading_stm_phi(Some(new Throw0(opeps._1, callType)), true))})
        val delta_prem = FormulaFct.mk_t_f_imp(fulldelta, exphi)
        eps_prems:::List(delta_prem)
        
      // Builds the same premises as the box case.
      case _:        Rgdia0 =>
        val eps_prems = epslist.map({opeps => FormulaFct.mk_t_f_imp(opeps._2, phi.repl_leading_stm_phi(Some(new Throw0(opeps._1, callType)), true))})
        val delta_prem = FormulaFct.mk_t_f_imp(fulldelta, exphi)
        eps_prems:::List(delta_prem)
        
      // Any other formula kind is rejected with a Usererror.
      case _ => throw Usererror(List("unexpected formula in modify_tl_let_fun"))
    }
    else List(exphi)
    (pdecl, premlist)
  }

  def tl_call_r_test_arg(seq:Seq,goalinfo:Goalinfo,devinfo:Devinfo,arg:Rulearg) : Testresult =
      RuleGenerator.gen_test_arg_right(tl_call_pred)(seq,goalinfo,devinfo,arg)

  def tl_call_l_test_arg(seq:Seq,goalinfo:Goalinfo,devinfo:Devinfo,arg:Rulearg) : Testresult =
      RuleGenerator.gen_test_arg_left(tl_call_pred)(seq,goalinfo,devinfo,arg)

  def tl_call_r_test(seq:Seq,goalinfo:Goalinfo,devinfo:Devinfo) : Testresult =
      RuleGenerator.gen_test_right(tl_call_pred)(seq,goalinfo,devinfo)

  def tl_call_l_test(seq:Seq,goalinfo:Goalinfo,devinfo:Devinfo) : Testresult =
      RuleGenerator.gen_test_left(tl_call_pred)(seq,goalinfo,devinfo)

  def tl_call_l_rule_arg(seq:Seq,goalinfo:Goalinfo,testres:Testresult,devinfo:Devinfo,arg:Rulearg) : Ruleresult =
  {
    val fpos = arg.thefmapos
    val oldExpression = seq.select_fpos(fpos)
    // Passing true tells the call-result computation that the formula sits in the antecedent.
    val (udecl, newExpressions) = modify_tl_call_fun(oldExpression,seq,devinfo,true)    
    // One premise per new formula; each is the original sequent with only the formula at fpos
    // replaced.
    val premises = newExpressions.map(newExpression => seq.repl(fpos, newExpression))
    
    val tree = TreeConstrs.mkvtree(seq, premises, new kiv.proof.Text("tl call left"))
    // Fmaposrestarg keeps the rewritten position for the update step, and the procedure's
    // declaration is passed on as a simplifier declaration.
    Ruleresult("tl call left", tree, Refineredtype, arg, Fmaposrestarg(fpos), Simplifierresult(List(CsimpDeclaration(udecl.pre, udecl.declprocdecl))))
  }

  def tl_call_r_rule_arg(seq:Seq,goalinfo:Goalinfo,testres:Testresult,devinfo:Devinfo,arg:Rulearg) : Ruleresult =
  {
    val fpos = arg.thefmapos
    val oldExpression = seq.select_fpos(fpos)
    // Passing false marks the formula as lying in the succedent.
    val (udecl, newExpressions) = modify_tl_call_fun(oldExpression,seq,devinfo,false)
    val premises = newExpressions.map(newExpression => seq.repl(fpos, newExpression))
    
    val tree = TreeConstrs.mkvtree(seq, premises, new kiv.proof.Text("tl call right"))
    Ruleresult("tl call right", tree, Refineredtype, arg, Fmaposrestarg(fpos), Simplifierresult(List(CsimpDeclaration(udecl.pre, udecl.declprocdecl))))
  }

  def tl_call_r_rule(seq:Seq,goalinfo:Goalinfo,testres:Testresult,devinfo:Devinfo) : Ruleresult =
      RuleGenerator.gen_rule_right("tl call right", tl_call_pred, tl_call_r_rule_arg)(seq,goalinfo,testres,devinfo)

  def tl_call_l_rule(seq:Seq,goalinfo:Goalinfo,testres:Testresult,devinfo:Devinfo) : Ruleresult =
      RuleGenerator.gen_rule_left("tl call left", tl_call_pred, tl_call_l_rule_arg)(seq,goalinfo,testres,devinfo)

  /**
   * Both update functions delegate unchanged to the generic goal-info update.
   */
  def update_tl_call_r_rule(tree:Tree,goalinfo:Goalinfo,rulerestarg:Rulerestarg) : List[Goalinfo] =
      RuleGenerator.generic_update_fun(tree,goalinfo,rulerestarg)

  def update_tl_call_l_rule(tree:Tree,goalinfo:Goalinfo,rulerestarg:Rulerestarg) : List[Goalinfo] =
      RuleGenerator.generic_update_fun(tree,goalinfo,rulerestarg)
}
