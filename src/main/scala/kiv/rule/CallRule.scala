/*
 * Implements proof rules that unfold the leading procedure call of a program formula, in the
 * antecedent (left) or the succedent (right) of a sequent. For each side, a test decides
 * applicability through call_is_possible, either at a given formula position or by scanning the
 * main formulas. A rule without a position picks a qualifying formula, asking the user only when
 * there are several, and then delegates to the positional rule. The positional rule checks that
 * the formula is a program formula led by a call and lets call_subst_both build the premises.
 * call_subst_both replaces the call by the renamed procedure body and binds the parameters by
 * equations.
 */
package kiv.rule

import kiv.expr._
import kiv.signature._
import kiv.prog._
import kiv.proof._
import kiv.util._
import kiv.kivstate._
import kiv.gui._
import kiv.spec._
import kiv.simplifier._
import Basicfuns._
import Primitive._
import ListFct._
import GlobalSig._
import DefNewSig._
import ExprConstrs._
import Exprfuns._
import FormulaFct._
import FreeVars._
import SubstRepl._
import DeltaEpsilon._
import OpXovConstrs._
import ProgConstrs._
import ProgFct._
import TreeConstrs._
import ScalaExtensions._

object CallRule{

  // The leading statement must be a (bounded) call of one of procs; a call returning
  // a value must be the term of the top-level assignment of the program.
  def call_is_possible(the_fma : Expr, procs : List[Proc]) : Boolean = {	
    (the_fma.WPFmap &&
     { val stm = the_fma.leading_seq_stm_phi
       (stm.callp || stm.bcallp) && procs.contains(stm.proc) &&
       (if (stm.proc.proctype.resulttype != unit_type)
	(the_fma.prog.toplevel_callasg match { case None => false; case Some(asg) => asg.term == stm })
        else true)
     })
  }  

  /**
   * Returns Notestres unless the goal is a main goal and the argument is a left position in
   * 1..antmainfmano; positions are 1-based, so position 1 tests ant(0).
   */
  def call_left_test_arg(seq : Seq, goalinfo : Goalinfo,
	                 devinfo : Devinfo, args : Rulearg) : Testresult = { 
    if (goalinfo.goaltype != Maingoaltype || !args.fmaposargp ||
	!args.thefmapos.theloc.leftlocp || args.thefmapos.thepos <= 0 || 
	args.thefmapos.thepos > goalinfo.antmainfmano) return Notestres
    val phi = seq.ant(args.thefmapos.thepos - 1)
    val all_declis = devinfo.devinfounit.specdecls.map(_.declprocdecl)
    // Only procedures whose declared body satisfies seqprogp are candidates, so calls of any other
    // procedure never make the rule applicable.
    val all_dlprocs = all_declis.filter(_.prog.seqprogp).map(_.proc)
    if (call_is_possible(phi, all_dlprocs)) Oktestres else Notestres 
  }
  /**
   * Applicable as soon as one of the first antmainfmano antecedent formulas passes
   * call_is_possible; later formulas are ignored.
   */
  def call_left_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = {
    val all_declis = devinfo.devinfounit.specdecls.map(_.declprocdecl)
    val all_dlprocs = all_declis.filter(_.prog.seqprogp).map(_.proc)
    val res = goalinfo.goaltype == Maingoaltype &&
              (seq.ant.take(goalinfo.antmainfmano)).exists(x => call_is_possible(x, all_dlprocs))
    if (res) Oktestres else Notestres
  }

// substitute in the called function in order to show maintain goal, both-boxes::       
  def call_left_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult,
	                 devinfo : Devinfo, args : Rulearg) : Ruleresult =  {
    val pos = args.thefmapos.thepos
    val ant_fmas = seq.ant
    val suc_fmas = seq.suc
    val phi = ant_fmas(pos - 1)
    val rest_ant = remove_element(pos, ant_fmas)
    val procdecls = devinfo.devinfounit.specdecls
    val seqvars = seq.vars
    val seqallvars = seq.allvars
    if (!phi.WPFmap) throw Typeerror(List("Unexpected non-program formula in call."))
    val callfma = phi.asInstanceOf[WPFma]
    val stm0 = callfma.leading_stm_dlphi
    if (!stm0.callp && !stm0.bcallp)
      throw Typeerror(List("Unexpected non-call in call rule."))
    // A non-unit result type means the call is the term of a top-level assignment, which
    // call_subst_both rebuilds instead of dropping the leading statement.
    val hasreturnvalue = { stm0.proc.proctype.resulttype != unit_type }
    val (prems, is_recursive, valparams, oneuseddecl) = 
      call_subst_both(callfma, stm0, rest_ant, suc_fmas, true, 
		      procdecls, seqvars, seqallvars, devinfo, goalinfo, hasreturnvalue)
    // The original sequent becomes the conclusion over the generated premises; Screstarg records
    // position, recursiveness and the actual value parameters for later use.
    val res_tree = mkvtree(seq, prems, Text("call left"))
    Ruleresult("call left", res_tree, Refineredtype, args, 
               Screstarg(args.thefmapos, is_recursive, valparams),
	       Simplifierresult(oneuseddecl))
  }
  /**
   * Pairs each main antecedent formula with its 1-based position, e.g. three formulas give
   * (f1,1),(f2,2),(f3,3), and keeps those passing call_is_possible. This relies on call_left_test
   * having found at least one candidate, since good_fps(res - 1) is indexed by the 1-based choice.
   */
  def call_left_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult = {
    val fmas_pos = Map2((x : Expr, y : Int) => (x, y), seq.ant.take(goalinfo.antmainfmano), 
                        List.range(1, goalinfo.antmainfmano + 1))
    val all_declis = devinfo.devinfounit.specdecls.map(_.declprocdecl)
    val all_dlprocs = all_declis.filter(_.prog.seqprogp).map(_.proc)
    val good_fps = fmas_pos.filter(x => call_is_possible(x._1, all_dlprocs))
    val nas = OutputFunctions.format_fmas(fsts(good_fps)) 
    val res = { if (1 == nas.length) 1 else 
                OutputFunctions.print_buttonlist("Call", "Call which formula?", nas)._1}
    val arg = Fmaposarg(Fmapos(Leftloc, good_fps(res - 1)._2))
    call_left_rule_arg(seq, goalinfo, testres, devinfo, arg)
  }

  /**
   * Same checks as the left test, but on a right position bounded by sucmainfmano.
   */
  def call_right_test_arg(seq : Seq, goalinfo : Goalinfo, 
		          devinfo : Devinfo, args : Rulearg) : Testresult = { 
    if (goalinfo.goaltype != Maingoaltype || !args.fmaposargp || 
	!args.thefmapos.theloc.rightlocp || args.thefmapos.thepos <= 0 || 
	args.thefmapos.thepos > goalinfo.sucmainfmano) return Notestres
    val phi = seq.suc(args.thefmapos.thepos - 1)
    val all_declis = devinfo.devinfounit.specdecls.map(_.declprocdecl)
    val all_dlprocs = all_declis.filter(_.prog.seqprogp).map(_.proc)
    if (call_is_possible(phi, all_dlprocs)) Oktestres else Notestres 
  }
  /**
   * Applicable when any of the first sucmainfmano succedent formulas passes call_is_possible.
   */
  def call_right_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = {
    val all_declis = devinfo.devinfounit.specdecls.map(_.declprocdecl)
    val all_dlprocs = all_declis.filter(_.prog.seqprogp).map(_.proc)
    val res = goalinfo.goaltype == Maingoaltype &&
              (seq.suc.take(goalinfo.sucmainfmano)).exists(x => call_is_possible(x, all_dlprocs))
    if (res) Oktestres else Notestres
  }
  /**
   * Mirrors the left rule; here the whole antecedent stays and rest_suc lacks the unfolded
   * formula.
   */
  def call_right_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo,
	                  args : Rulearg) : Ruleresult =  {
    val pos = args.thefmapos.thepos
    val ant_fmas = seq.ant
    val suc_fmas = seq.suc
    val phi = suc_fmas(pos - 1)
    val rest_suc = remove_element(pos, suc_fmas)
    val procdecls = devinfo.devinfounit.specdecls
    val seqvars = seq.vars
    val seqallvars = seq.allvars
    if (!phi.WPFmap) throw Typeerror(List("Unexpected non-program formula in call."))
    val callfma = phi.asInstanceOf[WPFma]
    val stm0 = callfma.leading_stm_dlphi
    if (!stm0.callp && !stm0.bcallp)
      throw Typeerror(List("Unexpected non-call in call rule."))
    val hasreturnvalue = { stm0.proc.proctype.resulttype != unit_type }
    val (prems, is_recursive, valparams, oneuseddecl) =
      call_subst_both(callfma, stm0, ant_fmas, rest_suc, false, procdecls, seqvars, seqallvars, 
		      devinfo, goalinfo, hasreturnvalue)
    val res_tree = mkvtree(seq, prems, Text("call right"))
    val sysinfo = devinfo.devinfosysinfo
    Ruleresult("call right", res_tree, Refineredtype, args, 
               Screstarg(args.thefmapos, is_recursive, valparams), Simplifierresult(oneuseddecl))
  }
  /**
   * Chooses the succedent formula exactly like call_left_rule does for the antecedent.
   */
  def call_right_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult = {
    val fmas_pos = Map2((x : Expr, y : Int) => (x, y), seq.suc.take(goalinfo.sucmainfmano), 
                        List.range(1, goalinfo.sucmainfmano + 1))
    val all_declis = devinfo.devinfounit.specdecls.map(_.declprocdecl)
    val all_dlprocs = all_declis.filter(_.prog.seqprogp).map(_.proc)
    val good_fps = fmas_pos.filter(x => call_is_possible(x._1, all_dlprocs))
    val nas = OutputFunctions.format_fmas(fsts(good_fps)) 
    val res = { if (nas.length == 1) 1 else 
                OutputFunctions.print_buttonlist("Call", "Call which formula?", nas)._1}
    val arg = Fmaposarg(Fmapos(Rightloc, good_fps(res - 1)._2))
    call_right_rule_arg(seq, goalinfo, testres, devinfo, arg)
  }

  /* Replaces the leading call of callfma (in the antecedent if antp, else in the succedent)
     by the body of the called procedure, binding the parameters by equations.
     Return value: (premises, is_recursive, value parameters, used declarations)
   */
  def call_subst_both(callfma : WPFma, stm0 : PExpr, rest_ant : List[Expr], 
		      rest_suc : List[Expr], antp : Boolean,
                      procdecls :List[Anydeclaration], seqvars : List[Xov], seqallvars : List[Xov],
                      devinfo : Devinfo, goalinfo : Goalinfo, hasreturnvalue : Boolean) : 
          (List[Seq], Boolean, List[Expr], List[Csimprule]) = {
    // For a unit call the leading call is dropped, so phi0 is only the continuation; a value call
    // keeps the whole formula because its assignment is rebuilt later.
    val phi0 = if (hasreturnvalue) callfma else callfma.repl_leading_stm_wpfma(None) 
    val exceptions0 = callfma.exceptions
    val (optbound, cxpvs, stm) = 
      // A bounded call is unwrapped into a plain call with its bound kept in optbound; the bound's
      // variables join the critical variables so the body cannot overwrite them.
      if (stm0.bcallp) (Some(stm0.cxp), stm0.cxp.vars, mkcall(stm0.proc, stm0.apl)) else (None, Nil, stm0)
    val calledproc = stm.proc
    val decl0 = get_procdecl_for_name_h(procdecls, calledproc)
    val pdecl0 = decl0.declprocdecl
    val useddecls = List(CsimpDeclaration(decl0.pre, pdecl0))
    val sysinfo = devinfo.devinfosysinfo
    val lemname = sysinfo.proofname
    val specname = sysinfo.sysunitname.name
    val body0 = pdecl0.prog
    val fparams0 = pdecl0.fpl
    // Flexible variables of the declaration are first renamed to static ones, then every program
    // variable is renamed to names fresh with respect to the sequent, so the inlined body cannot
    // clash with sequent variables.
    val allvs = detunion_eq(fparams0.fvalueparams, 
                            detunion_eq(fparams0.fvarparams, body0.allvars))
    val (flex, stat) = allvs.partition(_.flexiblep)
    val statvs = Variables.get_new_static_vars_if_needed(flex, seqvars, stat, devinfo)
    val pdecl1 = if(flex.isEmpty) pdecl0 else pdecl0.apply_varren(flex, statvs)
    val vars = pdecl1.prog.vars
    val newvars0 = new_xov_list(vars, seqvars, Nil, true, false)
    val pdecl = pdecl1.apply_varren(vars, newvars0)
    // assertions irrelevant for the program body are removed
    val body1 = pdecl.prog.removeIrrelevantAssertions(specname, lemname, pdecl.proc)
    // A precondition other than true guards the body: it runs if pre holds, else Abort; pre is
    // mapped only through the flexible-to-static renaming.
    val body = { if (decl0.pre == true_op) body1 else {
                  val varrens = Map2((x : Xov, y : Xov) => 
                                 MorphismConstrs.mkvarren.apply(x, y, ""), flex, statvs) 
                  val mor = Morphism(varrens)
                  If(decl0.pre.ap_morphism(mor), body1, Abort)
               }}
    val fparams = pdecl.fpl
    val x = fparams.fvalueparams
    val y = fparams.fvarparams
    val z = fparams.foutparams
    val aparams = stm.apl
    val tau = aparams.avalueparamsAsExprs
    val fu = aparams.avarparams
    val gv = aparams.aoutparams
    // Reference and output arguments whose top variable is flexible are rejected through
    // print_error_fail.
    if((fu ::: gv).map(_.top_fctvar).exists(_.flexiblep)) {
      print_error_fail("Flexible variables currently not handled as reference or output parameters of DL-calls")
    }
    val is_recursive = pdecl.is_recursive_procedure(procdecls.map(_.declprocdecl))
    // Actual reference and output arguments that are plain variables go to azv; for the other
    // terms, only their free variables matter.
    val (azv, fugv) = (fu ::: gv).partitionType[Xov]
    val fugvvars = free_exprlist(fugv)
    val free_vars = detunion_eq(phi0.free, 
                                exceptions0.foldLeft(List[Xov]()){
                                    case (vs, exception) => detunion_eq(vs, exception.fma.free)})
    // Critical variables are those the body assigns that also occur in the bound, free in the
    // continuation or exceptions (minus plain argument variables), or free in non-variable
    // arguments; they get renamed so the inlined assignments leave them unchanged.
    val critvars1 = detintersection_eq(detunion_eq(cxpvs, 
                                                  detunion_eq(detdifference_eq(free_vars, azv), fugvvars)), 
                                       body.asgvars)
    // Pairs whose formal equals its actual and is not critical are left out, since they would only
    // yield x = x; e.g. formal n passed as n stays implicit unless n is critical.
    val (xyeq, taufueq) = FilterNot2((fin : Xov, ain : Expr) => fin == ain && !critvars1.contains(fin), x ::: y, tau ::: fu)
    val (zeq, gveq) = FilterNot2((fin : Xov, ain : Expr) => fin == ain && !critvars1.contains(fin), z, gv)    
    val (xyzeq, taufugveq) = (xyeq ++ zeq, taufueq ++ gveq)
    // Formals that remain in equations are also critical when they occur free in the actual
    // arguments or in the sequent variables (value call) or in the rest of the sequent (unit
    // call), because otherwise the equations would constrain them.
    val critvars2 = if(hasreturnvalue) 
            detintersection_eq(xyzeq, detunion_eq(detunionmap_eq((e : Expr) => e.free, taufugveq), 
                                              seqvars))
            else { val restseqfree = mkseq(rest_ant, phi0::rest_suc).free
                   detintersection_eq(xyzeq, detunion_eq(detunionmap_eq((e : Expr) => e.free, taufugveq), 
                                                         restseqfree)) }
    val critvars = detunion_eq(critvars1, critvars2) 
    // For non-DL formulas, the old-state variables from the goal's heuristic info are excluded as
    // new names; orl yields Nil when there are none.
    val forb_oldstatevars = 
          if(phi0.DLexprp) Nil else 
            orl(goalinfo.get_goal_heuristic_info("oldstatevars").oldstatevars,
              Nil)
    val newvars = new_xov_list(critvars, detunion_eq(x:::y:::z, seqvars), 
		               detunion_eq(x:::y:::z, detunion_eq(seqallvars, forb_oldstatevars)), true)
    val rtaufueq = replace_exprs(taufueq, critvars, newvars, false)
    val rgveq = replace_exprs(gveq, critvars, newvars, false)
    val rtaufugveq = rtaufueq ++ rgveq
    // Conjunction of equations between the formals and the renamed actual arguments.
    val coneq = mk_con_equation(xyzeq, rtaufugveq)
    y ::: z
    val rfu = replace_exprs(fu, critvars, newvars, false)
    val rgv = replace_exprs(gv, critvars, newvars, false)
    val rfugv = rfu ::: rgv
    val test = 1
    val phi = phi0.replace(critvars, newvars, false)
    val exceptions = exceptions0.map(e => e.replace(critvars, newvars, false))
    // Each returned (operation, condition) pair yields one throw premise below, and the formula
    // parts are what rtaufudelta1 contributes to the main premise and rgvdelta1 to the choice of
    // out-parameter handling.
    val (rtaufuepsilon, rtaufudelta1) = epsilonAlldeltaArglist(rtaufueq)
    val (rgvepsilon, rgvdelta1) = epsilonAlldeltaArglist(rgveq, rtaufudelta1) 
    // Bound handling: 0 gives Abort; succ(k) or k+1 bounds the inner calls by k; any other bound
    // gives "if bound = 0 then Abort", else the body bounded by bound -1, and fails with a message
    // if that operation cannot be built.
    val new_stm = { optbound match {
               case None => 
                  body
               case Some(kappa) =>
                  val rkappa = kappa.replace(critvars, newvars, false)
                   if (rkappa == nat_zero) Abort
                   else
                    if (rkappa.app && rkappa.fct == nat_succ_op) 
                        body.bound_calls_of_prog(rkappa.termlist.head)
                    else
                     if (rkappa.app && rkappa.fct == nat_add_op && rkappa.termlist(1) == InstOp(mknumint(1, nat_type), nat_type)) 
                        body.bound_calls_of_prog(rkappa.termlist.head)
                     else
                      try {
                        val nat_sym = 'nat
                        val predop = makeop(Symbol("-1"), Type.mkfuntype(List(Type.mksort(nat_sym).toType), Type.mksort(nat_sym).toType))
                        val predrkappa1 = OpAp(predop, List(rkappa))
                        If(mkeq(rkappa, nat_zero.toInstOp), 
                           Abort, body.bound_calls_of_prog(predrkappa1)) 
                      } catch {case _ : Throwable => print_error_anyfail("Bound call rule failed, since predecessor -1: nat -> nat is not avaiable")}
              }}
    // Builds a program formula of the same kind as callfma from a program, a continuation and
    // exceptions.
    val mkD = (the_prog : PExpr, rest_fma : Expr, exceptions : List[ExceptionSpecification]) =>
              ProgFct.mkcprogfma(callfma)(the_prog, rest_fma, exceptions)
    val restype = calledproc.proctype.resulttype
    val srest_ant = rest_ant.map(_.replace(critvars, newvars, false))
    val srest_suc = rest_suc.map(_.replace(critvars, newvars, false))
    val (new_fma, throw_seqs) = 
    // Value call: the top-level assignment v := call becomes v := new_stm, and a Usererror is
    // raised if that assignment is missing.
    if(hasreturnvalue) {
        val new_phi = phi.asInstanceOf[WPFma]
        val new_leading_prog = { 
          val optasg = new_phi.prog.toplevel_callasg
          val Asg(returnvar, call) = 
            optasg.getOrElse(throw Usererror("Internal error in call rule: " +
                                                "call returning a value is not assigned to a variable"))
          mkreturnasg(Some(returnvar), new_stm)
                             }
        val new_fma = new_phi.replLeadingProg(new_leading_prog)
        (new_fma,
         for ((thrown_op, exception_condition) <- rtaufuepsilon) yield {
          // In the antecedent a throw premise conjoins its condition with the throwing formula; in
          // the succedent the condition implies it.
          if(antp) mkseq(mk_t_f_con(new_phi.repl_leading_stm_wpfma(Some(Throw0(thrown_op, restype))), 
                                    exception_condition) :: srest_ant, srest_suc) 
          else     mkseq(srest_ant, mk_t_f_imp(exception_condition, 
                                               new_phi.repl_leading_stm_wpfma(Some(Throw0(thrown_op, restype)))) :: srest_suc)
        })
      } 
      else {
        val (opt_out_asgs, new_phi, new_exceptions) = 
         // Only for a unit call with reference or output arguments and a bound not literally zero;
         // each actual argument must shift into an access term over its formal, otherwise a
         // Typeerror is raised.
         if(!(optbound == Some(nat_zero)) && !rfugv.isEmpty) {
          val shifted_rfu_y = y.zip(rfu).map { case (ay : Xov, arfu : Expr) =>
                        orl(arfu.shift_var_term(ay), 
                              throw Typeerror(List("Illegal non-access-form in call")))}
          val shifted_gv_z = z.zip(rgv).map { case (az : Xov, argv : Expr) =>
                        orl(argv.shift_var_term(az), 
                                throw Typeerror(List("Illegal non-access-form in call")))}
          val opt_asgs = 
            // Output arguments get an explicit parallel assignment after the body unless rgvdelta1
            // is true; pairs assigning a variable to itself are dropped, and if none remain there
            // is no assignment.
            if(!rgvdelta1.truep  && !shifted_gv_z.isEmpty) {
              val asgs = shifted_gv_z.flatMap { case (xov, term) =>
                           if (xov == term) None else Some(mkasg(xov, term)) }
              if(asgs.isEmpty) None else Some(ProgConstrs.mkparasg1(asgs))
            } else None
          // modify phi and exceptions by substituting
          val (subvars, subterms) = (shifted_rfu_y ++ (if(rgvdelta1.truep) shifted_gv_z else Nil)).unzip
          val newphi = phi.subst(subvars, subterms, false, false)
          val newexcps = exceptions.map(e => e.subst_exc(subvars, subterms, false, false))
          if(opt_asgs.nonEmpty) { val zz = 1 }
          (opt_asgs, newphi, newexcps)
         } else (None, phi, exceptions)
        val new_leading_prog = mkreturnasg(None, new_stm)
        // The body is followed by the optional output assignments, inside a formula of the
        // original kind.
        val new_fma = mkD(mk_comp(new_leading_prog :: opt_out_asgs.toList), new_phi, new_exceptions)
        (new_fma,
         for ((thrown_op, exception_condition) <- rtaufuepsilon) yield {
          if(antp)    mkseq(mk_t_f_con(mkcprogfma(phi)(Throw0(thrown_op, restype), new_phi, new_exceptions), 
                                       exception_condition) :: srest_ant, srest_suc)
          else        mkseq(srest_ant, mk_t_f_imp(exception_condition, 
                                                  mkcprogfma(phi)(Throw0(thrown_op, restype), new_phi, new_exceptions)) :: srest_suc)
        })
      }
    // The main premise is delta ∧ equations ∧ new formula on the left, or delta ∧ equations → new
    // formula on the right, and precedes the throw premises.
    val subst_fmas =
      if(antp) mk_t_f_con(rtaufudelta1, mk_t_f_con(coneq, new_fma)) :: Nil
      else mk_t_f_imp(mk_t_f_con(rtaufudelta1, coneq), new_fma) :: Nil
    val new_seqs = subst_fmas.map(e => 
       if(antp) mkseq(e :: srest_ant, srest_suc) else mkseq(srest_ant, e :: srest_suc)) ::: throw_seqs
    (new_seqs, is_recursive, tau, useddecls) }   
}
