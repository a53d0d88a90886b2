/*
 * Builds the sequent rules "proc omega", "proc fix" and "while fix", each in a left (antecedent)
 * and a right (succedent) variant, by handing a test predicate and a formula rewriter to
 * RuleGenerator. The predicate decides whether a formula whose leading statement is a call or a
 * while loop can be handled. The matching modify_*_fun rebuilds that formula and returns it as a
 * one-element list, so the goal is not split. The *_is_possible helpers are shared: the tests run
 * them with the generate flag false, which only looks up existing variables, and the rules run
 * them with true, which makes fresh predicate variables.
 */
package kiv.rule

import kiv.dataasm.Callgraph.getCalls
import kiv.expr._
import kiv.expr.ExprConstrs.{mkap, mkbox, mksdia, mkall}
import kiv.expr.Exprfuns.{mkcon, mkimp}
import kiv.expr.FormulaFct.mk_conjunction
import kiv.prog._
import kiv.proof.{Goalinfo, Seq}
import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.util.ListFct.{assocsnd, order_equal}
import kiv.util.StringFct.string_right_trim
import kiv.util.Typeerror
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint.xformat
import kiv.signature.DefNewSig.newxov
import kiv.signature.GlobalSig.{nat_type, bool_type, true_op}
import kiv.rule.Quants.sort_vars_to_types


object ProcOmega {

    /**
     * Accepts a diamond or box whose leading statement is a call; a strong diamond is accepted
     * only when antp is false, since modify_proc_omega_fun has no left case for it.
     */
    def proc_omega_pred(antp:Boolean)(phi:Expr,devinfo:Devinfo) =
      (phi.diap || phi.boxp || (!antp && phi.sdiap)) && phi.leading_seq_stm_phi.callp

    /**
     * Splits phi into its leading call stm and the remainder fma, with the leading statement
     * replaced by None, then wraps the call in a Bcall bounded by a fresh nat counter kappa.
     */
    def modify_proc_omega_fun(antp:Boolean)(phi:Expr,restseq:Seq,devinfo:Devinfo):List[Expr] = {
      val stm = phi.leading_seq_stm_phi
      val fma = phi.asInstanceOf[WPFma].repl_leading_stm_wpfma(None)
      if(!stm.callp) print_error_fail(xformat("Internal error: Statement ~A is no call in proc_omega",stm))
      val vars = detunion_eq(phi.vars, restseq.vars)
      val allvars = vars
      // kappa is based on "n" and must avoid every variable of phi and of the rest of the sequent,
      // so it is new to the resulting goal.
      val kappa = newxov("n", nat_type, false, vars, allvars, true, false)
      val vlkappa = List(kappa)
      val bcall = Bcall(stm.proc,stm.apl,kappa)
      val newphi = if(antp)
                    // Left side: a diamond keeps kappa free, a box is closed with a universal
                    // quantifier over kappa.
                    if(phi.diap) Diae(bcall,fma,phi.exceptions)
                    else if(phi.boxp) All(vlkappa,Boxe(bcall,fma,phi.exceptions))
                    else print_error_anyfail(xformat("Internal error: Strong diamond in proc_omega left",stm))
                  else
                    // Right side: a diamond or strong diamond gets an existential quantifier over
                    // kappa, while a box keeps kappa free.
                    if(phi.diap) Ex(vlkappa,Diae(bcall,fma,phi.exceptions))
                    else if(phi.sdiap) Ex(vlkappa,Sdiae(bcall,fma,phi.exceptions))
                    else Boxe(bcall,fma,phi.exceptions)
      List(newphi)
    }

    /**
     * The right variants pass antp = false and the left ones true; the *_arg forms take an
     * explicit Rulearg.
     */
    def proc_omega_r_test_arg(x0:Seq,x1:Goalinfo,x2:Devinfo,x3:Rulearg):Testresult =
      RuleGenerator.gen_test_arg_right(proc_omega_pred(false))(x0,x1,x2,x3)

    def proc_omega_l_test_arg(x0:Seq,x1:Goalinfo,x2:Devinfo,x3:Rulearg):Testresult =
      RuleGenerator.gen_test_arg_left(proc_omega_pred(true))(x0,x1,x2,x3)

    def proc_omega_r_test(x0:Seq,x1:Goalinfo,x2:Devinfo): Testresult =
      RuleGenerator.gen_test_right(proc_omega_pred(false))(x0,x1,x2)

    def proc_omega_l_test(x0:Seq,x1:Goalinfo,x2:Devinfo): Testresult =
      RuleGenerator.gen_test_left(proc_omega_pred(true))(x0,x1,x2)

    def proc_omega_r_rule_arg(x0:Seq,x1:Goalinfo,x2:Testresult,x3:Devinfo,x4:Rulearg):Ruleresult =
      RuleGenerator.gen_r_rule_arg_nosplit("proc omega right",modify_proc_omega_fun(false))(x0,x1,x2,x3,x4)

    def proc_omega_l_rule_arg(x0:Seq,x1:Goalinfo,x2:Testresult,x3:Devinfo,x4:Rulearg):Ruleresult =
      RuleGenerator.gen_l_rule_arg_nosplit("proc omega left",modify_proc_omega_fun(true))(x0,x1,x2,x3,x4)

    /**
     * Combines the right-hand test predicate with the argument form of the rule.
     */
    def proc_omega_r_rule(x0:Seq,x1:Goalinfo,x2:Testresult,x3:Devinfo):Ruleresult =
      RuleGenerator.gen_rule_right("proc omega right",proc_omega_pred(false),proc_omega_r_rule_arg)(x0,x1,x2,x3)

    def proc_omega_l_rule(x0:Seq,x1:Goalinfo,x2:Testresult,x3:Devinfo):Ruleresult =
      RuleGenerator.gen_rule_left("proc omega left",proc_omega_pred(true),proc_omega_l_rule_arg)(x0,x1,x2,x3)

  
    /*** proc fix ***/
    def predvar_of_procmode(p:Proc, vs:List[Xov], forbs:List[Xov], gennewvarp:Boolean):Xov = {
      // Candidates are rigid (non-flexible) function variables whose result type is bool; if there
      // are none, the call fails.
      val predvs = vs.filter(v => v.typ.funtypep && (v.typ.typ eq bool_type) && !v.flexiblep)
      if (predvs.isEmpty) fail
      // Value, var and out parameter types are joined in that order, so a predicate for a call
      // must take its arguments in exactly that order.
      val (valtys, vartys, outtys) = p.procargtypes
      val argtys = valtys ::: vartys ::: outtys
      // When gennewvarp is false, an existing variable of the right type is returned unchanged,
      // and find fails if there is none.
      if (gennewvarp) {
        val okpredvs = predvs.filter(predv => predv.typ.typelist == argtys)
        if (okpredvs.isEmpty) fail
        else if (okpredvs.length==1)
          // A single fitting candidate is renamed so that it is fresh with respect to vs and
          // forbs.
          newxov(okpredvs.head.xovsym.name, okpredvs.head.typ, false, vs, forbs, true, false)
        else {
          // prefer a predicate variable named after the procedure
          val pname = p.procsym.name
          // For example, a procedure "sum#" gives "sum" and "SUM"; a candidate named "SUM" is
          // taken first, then "sum", and otherwise the first candidate.
          val pnamenohash = string_right_trim("#",pname)
          val pnameupcase = pnamenohash.toUpperCase
          val okpredv = orl(
            find((okpv:Xov) => okpv.xovsym.name == pnameupcase, okpredvs),
            find((okpv:Xov) => okpv.xovsym.name == pnamenohash, okpredvs),
            okpredvs.head)
          newxov(okpredv.xovsym.name, okpredv.typ, false, vs, forbs, true, false)
        }
      }
      else find((predv:Xov) => predv.typ.typelist == argtys, predvs)
    }

    /**
     * Worklist traversal over gra, whose pairs are (procedure, procedures it calls), returning
     * every symbol reachable from p, p included. Example: with gra = [(a,[b]),(b,[c]),(c,[])],
     * starting from a gives done [a], then [b,a], then [c,b,a]. Symbols already done are never
     * queued again, so cycles terminate.
     */
    def reachablefrom(p : Symbol, gra:List[(Symbol,List[Symbol])]):List[Symbol] = {
      def reachfrom_aux(todo:List[Symbol],done:List[Symbol]):List[Symbol] = {
        if (todo.isEmpty) done
        else { val q = todo.head
          val called_by_q = assocsnd(q,gra)
          val newdone = q::done
          reachfrom_aux(detunion_eq(detdifference_eq(called_by_q,newdone),todo.tail),newdone)
        }
      }
      reachfrom_aux(List(p),List[Symbol]())
    }

    /**
     * The same traversal with the edges reversed: for each q, mapremove keeps the first component
     * of every pair whose callee list contains q. It collects every symbol from which p is
     * reachable.
     */
    def reachableto(p : Symbol, gra:List[(Symbol,List[Symbol])]):List[Symbol] = {
      def reachto_aux(todo:List[Symbol],done:List[Symbol]):List[Symbol] = {
        if (todo.isEmpty) done
        else { val q = todo.head
          val calling_q = mapremove((p_called : (Symbol,List[Symbol])) =>
                                                       if (p_called._2.contains(q)) p_called._1 else fail)(gra)
          val newdone = q::done
          reachto_aux(detunion_eq(detdifference_eq(calling_q,newdone),todo.tail),newdone)
        }
      }
      reachto_aux(List(p),List[Symbol]())
    }

    /**
     * Builds the call graph from the declarations, keeps only procedures reachable from p, and
     * then keeps those that also reach p back. Example: if a calls b, and b calls a and c,
     * starting from a yields {a,b} but not c. The result follows the order of procdecls.
     */
    def all_mutrec_with_p(p:Proc,procdecls:List[Procdecl]):List[Procdecl] = {
      //this is somehow buggy since it leaves out processes which have been called
      val gra = procdecls map (pd => (pd.proc.procsym,getCalls(pd.prog) map (_.call.proc.procsym)))
      val reachables = reachablefrom(p.procsym,gra)
      val grax = gra filter (p_called => reachables.contains(p_called._1))
      val mutrecs = reachableto(p.procsym,grax)
      procdecls.filter((pd:Procdecl) => mutrecs contains pd.proc.procsym)
    }
    
    /**
     * Gives each declaration a predicate variable. topproc reuses toppredv, and every other
     * procedure gets a fresh one that avoids toppredv, seqvars and all variables chosen earlier,
     * so the chosen variables are pairwise distinct.
     */
    def predvars_for_procdecls(procdecls:List[Procdecl],vs:List[Xov],seqvars:List[Xov],topproc:Proc,toppredv:Xov):List[(Procdecl,Xov)] = {
        def predvars_for_procdecls_aux(pds:List[Procdecl],forbs:List[Xov]):List[(Procdecl,Xov)] = {
          if(pds.isEmpty) List[(Procdecl,Xov)]()
          else {
            val pd = pds.head
            val proc = pd.proc
            val predv = if(proc==topproc) toppredv else predvar_of_procmode(pd.proc,vs,forbs,true)
            (pd,predv)::predvars_for_procdecls_aux(pds.tail,predv::forbs)
          }
        }
        predvars_for_procdecls_aux(procdecls,toppredv::seqvars)
    }

    /**
     * Applies only to a strong diamond whose program is a call. Candidate predicates come from the
     * sequent variables together with the specification variables.
     */
    def proc_fix_is_possible(phi1:Expr,seqvars:List[Xov],devinfo:Devinfo,gennewvarsp:Boolean):List[(Procdecl,Xov)]=
      if(!phi1.sdiap || !phi1.prog.callp) fail
      else {
        val topproc = phi1.prog.proc
        val specvs = devinfo.devinfosysinfo.sysdatas.dataspec.specvars
        val vs = detunion_eq(seqvars, specvs)
        val toppredv = predvar_of_procmode(topproc,vs,List[Xov](),gennewvarsp)
        val procdecls = devinfo.devinfounit.specdecls.map(_.declprocdecl)
        val procdeclli = all_mutrec_with_p(topproc,procdecls)/* should use here strongly mutual recursive
           dependencies or more in line with cutrel only direct children, however everything else would
           just require more invariants.*/
        if(gennewvarsp) 
          predvars_for_procdecls(procdeclli,vs,seqvars,topproc,toppredv)
        else
          // Without generation, each procedure looks up an existing matching variable on its own,
          // with nothing forbidden.
          procdeclli.map(pd => (pd,if(pd.proc==topproc) toppredv else predvar_of_procmode(pd.proc,vs,List[Xov](),false)))
      }

    /**
     * Runs the check without creating variables; any failure makes the result false.
     */
    def proc_fix_pred(seqvars:List[Xov])(phi:Expr,devinfo:Devinfo):Boolean = orl({
        proc_fix_is_possible(phi,seqvars,devinfo,false)
        true}, false)

    /**
     * For each procedure P with predicate Q, builds the premise: for all value and var parameters,
     * <|body|> true implies Q(params), where calls in the body are replaced using the pairs
     * (procedure, predicate). The conclusion applies the called procedure's predicate to the
     * actual arguments.
     */
    def proc_fix_fma(stm:PExpr,phi:Expr,pdpredv_list:List[(Procdecl,Xov)]):Expr = {
      val pds = fsts(pdpredv_list)
      val predvs = snds(pdpredv_list)
      val ps = pds.map(_.proc) 
      val fpl_li = pds map (_.fpl)
      val valparams_li = fpl_li map (_.fvalueparams)
      val varparams_li = fpl_li map (_.fvarparams) 
      val body_li = pds.map(_.prog)
      val params_li = Map3((p:Proc, valparams:List[Xov], varparams:List[Xov]) => (valparams:::varparams),ps,valparams_li,varparams_li)
      val predap_li = Map2((fct:Expr,termlist:List[Expr]) => mkap(fct,termlist),predvs,params_li)
      val sbody_li = for (bdy<-body_li) yield bdy.calls_to_choose(Map2((x:Proc, y:Xov) => (x,y), ps, predvs))
      val quants = Map2((sbody:PExpr,predap:Expr) => {assert(false/*,do we really need the check*/); mkall(predap.termlist.asInstanceOf[List[Xov]],mkimp(mksdia(sbody,true_op,ExceptionSpecification.default_dia),predap))}, sbody_li, predap_li)
      //should be mkdiaprog with regular dias

      val (pstm, aplstm) = (stm.proc, stm.apl)
      val (avalstm, avarstm) = (aplstm.avalueparamsAsExprs, aplstm.avarparams)
      // The called procedure's predicate is found by its position in ps, which lines up with
      // predvs because both come from pdpredv_list.
      val predvar = predvs(indexOf_eq(ps, pstm)+1-1)
      val resphi0 = mkap(predvar,avalstm:::avarstm)
      assert(false/*what does this check?*/)
      // When phi is true, only the predicate application is needed; otherwise [stm] phi is added
      // as a conjunct.
      val resphi = if(phi.truep) resphi0 else mkcon(resphi0,mkbox(stm,phi,ExceptionSpecification.default_box))
      mkimp(mk_conjunction(quants),resphi)
    }

    /**
     * The left variant closes the result with a universal quantifier over all new predicate
     * variables; the right variant leaves them free.
     */
    def modify_proc_fix_fun(seqvars:List[Xov],antp:Boolean)(phi:Expr,restseq:Seq,devinfo:Devinfo):List[Expr] = {
      val stm = phi.leading_seq_stm_phi
      val fma = phi.asInstanceOf[WPFma].repl_leading_stm_wpfma(None)
      val pdpredv_list = proc_fix_is_possible(phi,seqvars,devinfo,true)
      val resphi0 = proc_fix_fma(stm,fma,pdpredv_list)
      //should be mkdiaprog with regular dias
      if(antp)
        List(All(snds(pdpredv_list),resphi0))
      else
        List(resphi0)
    }

    /**
     * The sequent's variables are passed on so that any predicate variables created avoid them.
     */
    def proc_fix_r_test_arg(x0:Seq,x1:Goalinfo,x2:Devinfo,x3:Rulearg):Testresult =
      RuleGenerator.gen_test_arg_right(proc_fix_pred(x0.vars))(x0,x1,x2,x3)

    def proc_fix_l_test_arg(x0:Seq,x1:Goalinfo,x2:Devinfo,x3:Rulearg):Testresult =
      RuleGenerator.gen_test_arg_left(proc_fix_pred(x0.vars))(x0,x1,x2,x3)

    def proc_fix_r_test(x0:Seq,x1:Goalinfo,x2:Devinfo): Testresult =
      RuleGenerator.gen_test_right(proc_fix_pred(x0.vars))(x0,x1,x2)

    def proc_fix_l_test(x0:Seq,x1:Goalinfo,x2:Devinfo): Testresult =
      RuleGenerator.gen_test_left(proc_fix_pred(x0.vars))(x0,x1,x2)

    def proc_fix_r_rule_arg(x0:Seq,x1:Goalinfo,x2:Testresult,x3:Devinfo,x4:Rulearg):Ruleresult =
      RuleGenerator.gen_r_rule_arg_nosplit("proc fix right",modify_proc_fix_fun(x0.vars,false)_)(x0,x1,x2,x3,x4)

    def proc_fix_l_rule_arg(x0:Seq,x1:Goalinfo,x2:Testresult,x3:Devinfo,x4:Rulearg):Ruleresult =
      RuleGenerator.gen_l_rule_arg_nosplit("proc fix left",modify_proc_fix_fun(x0.vars,true)_)(x0,x1,x2,x3,x4)

    def proc_fix_r_rule(x0:Seq,x1:Goalinfo,x2:Testresult,x3:Devinfo):Ruleresult =
      RuleGenerator.gen_rule_right("proc fix right",proc_fix_pred(x0.vars),proc_fix_r_rule_arg)(x0,x1,x2,x3)

    def proc_fix_l_rule(x0:Seq,x1:Goalinfo,x2:Testresult,x3:Devinfo):Ruleresult =
      RuleGenerator.gen_rule_left("proc fix left",proc_fix_pred(x0.vars),proc_fix_l_rule_arg)(x0,x1,x2,x3)

  /*** while fix ***/

    def while_fix_is_possible(phi1:Expr,seqvars:List[Xov],seqallvars:List[Xov],devinfo:Devinfo,gennewvarp:Boolean):Xov=
      // Requires a strong diamond whose program is a while loop. Unlike the proc case, candidates
      // are not filtered for rigidity, and the argument types are the types of the loop's
      // variables.
      if(!phi1.sdiap || !phi1.prog.whilep) fail
      else {
        val vs = detunion_eq(seqvars, devinfo.devinfosysinfo.sysdatas.dataspec.specvars)
        val predvs = vs.filter(v => v.typ.funtypep && (v.typ.typ eq bool_type))
        val whilevs = phi1.prog.vars
        val argtys = whilevs.map(_.typ)
        if(gennewvarp) {
          // When generating, the candidate's argument types must match argtys in order, and a
          // candidate named "W" is preferred. The fresh copy avoids only seqvars.
          val okpredvs = predvs.filter(predv => order_equal(predv.typ.typelist,argtys))
          if (okpredvs.isEmpty) fail
          else {
            val okpredv = orl(
                find((predv:Xov) => "W"==predv.xovsym.name,okpredvs),
                okpredvs.head)
            newxov(okpredv.xovsym.name,okpredv.typ,false,seqvars,seqvars,true,false)
          }
        }
        else find((predv:Xov) => set_equal_eq(predv.typ.typelist,argtys),predvs)
      }

    def while_fix_pred(seqvars:List[Xov],seqallvars:List[Xov])(phi:Expr,devinfo:Devinfo):Boolean = orl({
      while_fix_is_possible(phi,seqvars,seqallvars,devinfo,false)
      true}, false)

    /**
     * Arguments are the loop variables sorted to fit the predicate's argument types. The premise
     * reads: for all args, if (b -> <|body|> W(args)) then W(args). The conclusion is W(args),
     * conjoined with [stm] phi unless phi is true. A loop test that is not an Expr raises
     * Typeerror.
     */
    private def while_fix_fma(stm:PExpr,phi:Expr,predv:Xov):Expr = {
      val vars = stm.vars
      val args =  sort_vars_to_types(vars,predv.typ.typelist)
      val predap = mkap(predv,args)
      assert(false/*,do we really need the check*/)
      if(stm.bxp.exprp) {
        val bxp = stm.bxp.asInstanceOf[Expr]
        val sdiafma = mkimp(bxp,mksdia(stm.prog,predap,ExceptionSpecification.default_dia))
        val precond = mkall(args,mkimp(sdiafma,predap))
        mkimp(precond, if(phi.truep) predap else mkcon(predap,mkbox(stm,phi,ExceptionSpecification.default_box)))
      }
      else throw Typeerror(xformat("Error in Procomega: bxp should be an Expr but is ~A.",stm.bxp))
    }

    /**
     * Same left/right pattern as proc fix, but with a single predicate variable.
     */
    def modify_while_fix_fun(seqvars:List[Xov],seqallvars:List[Xov],antp:Boolean)(phi:Expr,restseq:Seq,devinfo:Devinfo):List[Expr] = {
      val stm = phi.leading_seq_stm_phi
      val fma = phi.asInstanceOf[WPFma].repl_leading_stm_wpfma(None)
      val predv = while_fix_is_possible(phi,seqvars,seqallvars,devinfo,true)
      val resphi0 = while_fix_fma(stm,fma,predv)
      if(antp)
        List(All(List(predv),resphi0))
      else
        List(resphi0)
    }

    /**
     * Both the sequent's vars and its allvars are handed to while_fix_pred.
     */
    def while_fix_r_test_arg(x0:Seq,x1:Goalinfo,x2:Devinfo,x3:Rulearg):Testresult =
      RuleGenerator.gen_test_arg_right(while_fix_pred(x0.vars,x0.allvars))(x0,x1,x2,x3)

    def while_fix_l_test_arg(x0:Seq,x1:Goalinfo,x2:Devinfo,x3:Rulearg):Testresult =
      RuleGenerator.gen_test_arg_left(while_fix_pred(x0.vars,x0.allvars))(x0,x1,x2,x3)

    def while_fix_r_test(x0:Seq,x1:Goalinfo,x2:Devinfo): Testresult =
      RuleGenerator.gen_test_right(while_fix_pred(x0.vars,x0.allvars))(x0,x1,x2)

    def while_fix_l_test(x0:Seq,x1:Goalinfo,x2:Devinfo): Testresult =
      RuleGenerator.gen_test_left(while_fix_pred(x0.vars,x0.allvars))(x0,x1,x2)

    def while_fix_r_rule_arg(x0:Seq,x1:Goalinfo,x2:Testresult,x3:Devinfo,x4:Rulearg):Ruleresult =
      RuleGenerator.gen_r_rule_arg_nosplit("while fix right",modify_while_fix_fun(x0.vars,x0.allvars,false)_)(x0,x1,x2,x3,x4)

    def while_fix_l_rule_arg(x0:Seq,x1:Goalinfo,x2:Testresult,x3:Devinfo,x4:Rulearg):Ruleresult =
      RuleGenerator.gen_l_rule_arg_nosplit("while fix left",modify_while_fix_fun(x0.vars,x0.allvars,true)_)(x0,x1,x2,x3,x4)

    def while_fix_r_rule(x0:Seq,x1:Goalinfo,x2:Testresult,x3:Devinfo):Ruleresult =
      RuleGenerator.gen_rule_right("while fix right",while_fix_pred(x0.vars,x0.allvars),while_fix_r_rule_arg)(x0,x1,x2,x3)

    def while_fix_l_rule(x0:Seq,x1:Goalinfo,x2:Testresult,x3:Devinfo):Ruleresult =
      RuleGenerator.gen_rule_left("while fix left",while_fix_pred(x0.vars,x0.allvars),while_fix_l_rule_arg)(x0,x1,x2,x3)

}
