/*
 * Implements two sequent-calculus rules that execute a loop on both sides of a sequent at once.
 * "execute while" pairs while loops in an antecedent and a succedent program formula whose
 * programs are equal modulo renaming, and "execute loop" does the same for counted loop programs.
 * Each rule has a test that finds or checks applicable formula pairs, a variant that takes
 * explicit positions, and a variant without arguments that gathers every candidate pair and asks
 * through the GUI when there is more than one. The tree builders compute a variable renaming
 * between the two loop bodies and replace clashing variables by fresh ones. They then emit
 * premises for the needed equalities, the loop step and the mapping of exception specifications.
 */
package kiv.rule

import kiv.kivstate.Devinfo
import kiv.prog.{Prog, Loop}
import kiv.proof.{Tree, Goalinfo, Seq, Text}
import kiv.proof.TreeConstrs.{mkvtree, mkseq}
import kiv.util.Primitive._
import kiv.util._
import kiv.util.Basicfuns._
import kiv.util.ListFct.mapremove2
import kiv.expr._
import kiv.expr.Exprfuns._
import kiv.expr.ExprConstrs._
import kiv.expr.FormulaFct._
import kiv.expr.FormulaPattern.Con
import kiv.rewrite.Simpllist
import kiv.prog.ProgConstrs._
import kiv.prog.ProgFct._
import kiv.signature.GlobalSig
import kiv.signature.DefNewSig.{new_xov_list, newxov}
import kiv.simplifier.{Datasimpstuff, Forwardsimpinfo}
import kiv.printer.Prettyprint.{lformat, xformat}
import kiv.rule.{ExceptionMapping => EM}

import scala.annotation.tailrec

object ExecWhile {
  /**
   * Passes true to get_exec_fma, as any_exec_while_fmas does, while get_all_exec_while_fmas passes
   * false. On an empty result it calls fail, so callers either check any_exec_while_fmas first or
   * handle the failure.
   */
  def get_first_exec_while_fma(seq : Seq, info : Goalinfo, simp_stuff : Datasimpstuff) : (Fmapos, Fmapos) =
    ContractExecute.get_exec_fma(seq, info, exec_while_test, true, simp_stuff) match{
      case Nil => fail
      case h::t => h
  }

  def get_all_exec_while_fmas(seq : Seq, info : Goalinfo, simp_stuff : Datasimpstuff) : List[(Fmapos, Fmapos)] =
    ContractExecute.get_exec_fma(seq, info, exec_while_test, false, simp_stuff)

  def any_exec_while_fmas(seq : Seq, info : Goalinfo, simp_stuff : Datasimpstuff) : Boolean = {
    val res = ContractExecute.get_exec_fma(seq, info, exec_while_test, true, simp_stuff)
    return !res.isEmpty
  }

  /**
   * Accepts a pair when the modalities fit and both leading statements are while loops whose
   * programs are equal modulo renaming. Only phi1 and phi2 are read; the other parameters are
   * ignored.
   */
  def exec_while_test[A, B, C, D](phi1 : Expr, phi2 : Expr, strongp : A, l_not_r : B, seq : C,  simp_stuff : D) : Boolean = {
    // a diamond may be paired with any program formula, a box only with a box
    val boxdiaok = if(phi1.sdiap || phi1.diap) phi2.WPFmap else phi1.boxp && phi2.boxp
    if(!boxdiaok) false
    else {
      // leading_stm_dlphi gives the first statement of each program formula, and both must be
      // while loops.
      val p1 = phi1.asInstanceOf[WPFma].leading_stm_dlphi 
      val p2 = phi2.asInstanceOf[WPFma].leading_stm_dlphi 
      if(!p1.whilep || !p2.whilep) false
      else p1.prog.equal_mod_renaming_test(p2.prog)
    }
  }

  def exec_while_rule_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    if(any_exec_while_fmas(seq, goalinfo, devinfo.devinfosysinfo.sysdatas.datasimp)) Oktestres else Notestres
    
  /**
   * Expects exactly two formula positions, one left and one right, in either order; l always
   * indexes the antecedent. Positions are 1-based, hence l-1 and r-1. orl turns every fail,
   * including a wrong argument shape, into Notestres. Example: args [right 2, left 1] give (l, r)
   * = (1, 2), so seq.ant(0) is tested against seq.suc(1).
   */
  def exec_while_rule_arg_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, args : Rulearg) : Testresult =
    orl(
    if(!args.fmaposlistargp) fail
    else{
      val pos_list = args.thefmaposlist
      if(2 != pos_list.length) fail
      val left_right =
          if(pos_list.head.theloc.leftlocp){
            if(!pos_list(1).theloc.rightlocp) fail
            (pos_list.head.thepos, pos_list(1).thepos)
          }
          else {
            if(!pos_list(1).theloc.leftlocp) fail
            (pos_list(1).thepos, pos_list.head.thepos)
          }
      val (l,r) = left_right
      val ant_fmas = seq.ant
      val suc_fmas = seq.suc
      if(l <= ant_fmas.length && r <= suc_fmas.length &&
         exec_while_test(seq.ant(l-1), seq.suc(r-1), true, false, seq, devinfo.devinfosysinfo.sysdatas.datasimp)) Oktestres
      else Notestres
    }
    ,
    Notestres
  )


  /**
   * Builds the proof tree for execute while. A box-box or box-diamond pair is first turned by
   * negation into an equivalent pair with a diamond on the right. The renamed right loop then
   * yields an obligation for the renaming equations and one that unrolls the step under the left
   * loop test.
   */
  def exec_while(old_seq : Seq, pos_list : List[Fmapos], devinfo : Devinfo) : Tree = {
    /** Maps the exceptions of the while loop in the antecedent to the exceptions in the succedent. */
    def excep_exec_while(prog:PExpr, ex0:List[ExceptionSpecification], ex1:List[ExceptionSpecification]): List[Expr] = {
      val matching_and_rest = EM.partitionMatchingExceptions(ex0, ex1)
      //Every matching exception yields an implication; the succedent comes from the matching one in ex1.
      val matching_imps =
        // Each matched entry is cast to OpExceptionSpecification and paired with the first ex1
        // entry with the same op; .head needs such an entry to exist.
        for(exception <- matching_and_rest._1) yield {
          val matching_ex1 = ex1.filter(_ match{
                                          case x: OpExceptionSpecification => x.op == exception.asInstanceOf[OpExceptionSpecification].op
                                          case _: DefaultExceptionSpecification => false
                                        })
          mk_t_f_imp(exception.fma, matching_ex1.head.fma)
        }
      val (ex1_default_expr, ex0_default_expr) = (ex1.filter(_ match{case _ : DefaultExceptionSpecification => true
                                                                   case _ => false}).head.fma,
                                                  ex0.filter(_ match{case _ : DefaultExceptionSpecification => true
                                                                     case _ => false}).head.fma)
      //Non-matching formulas must go to the default in ex1.
      val nonmatching_imps = for(exception <- matching_and_rest._2 if exception.isInstanceOf[OpExceptionSpecification]) yield {
          mk_t_f_imp(exception.fma, ex1_default_expr)
        }
      // Partitions in the opposite direction to find ex1 operation exceptions that have no partner
      // in ex0.
      val nonmatching_ex1 = EM.partitionMatchingExceptions(ex1, ex0)._2.filter(x => x.isInstanceOf[OpExceptionSpecification])
      //Non-matching formulas on the right may follow from nothrow of the respective operations
      val nonmatching_ex1_imp = nonmatching_ex1.foldLeft(List[Expr]())((nmimps, exception) =>
        if(prog.nothrow_op(List(exception.asInstanceOf[OpExceptionSpecification].op))) nmimps
        else {
          val impl = List(mk_t_f_imp(ex0_default_expr , exception.fma))
          nmimps ::: impl
        }
      )
      //The default of ex0 includes the default of ex1
      val default_imp = List(mk_t_f_imp(ex0_default_expr, ex1_default_expr))
      matching_imps ::: nonmatching_imps ::: nonmatching_ex1_imp ::: default_imp
    }
    // The two formulas are then read from the heads of the rotated premise's antecedent and
    // succedent, so this relies on the rotation putting the chosen formulas first.
    val tree1 = old_seq.rotate_fmas_tree(pos_list)
    val seq = tree1.prem(1)
    val (fmal0, exloop0) = (seq.ant.head, seq.suc.head)
    val (fmal_leadingstm, fmal_fma) = (fmal0.leading_seq_stm_phi, fmal0.asInstanceOf[WPFma].repl_leading_stm_wpfma(None))
    val (exloop_leadingstm, exloop_fma) = (exloop0.leading_seq_stm_phi, exloop0.asInstanceOf[WPFma].repl_leading_stm_wpfma(None))
    // Example: [while..]phi |- [while..]psi becomes <while..>¬psi |- <while..>¬phi. [while..]phi
    // |- <while..>psi becomes [while..]¬psi |- <while..>¬phi. Each new formula keeps the
    // exceptions of the formula whose program it reuses.
    val swap_fmasp = fmal0.boxp && (exloop0.boxp || exloop0.diap)
    val (fmal, exloop) = if(swap_fmasp)
       (if(exloop0.boxp) mkdia(exloop_leadingstm, mkneg(exloop_fma), exloop0.exceptions) else  mkbox(exloop_leadingstm, mkneg(exloop_fma), exloop0.exceptions),
       mkdia(fmal_leadingstm, mkneg(fmal_fma), fmal0.exceptions)) else (fmal0, exloop0)
    // Reports an internal error when either formula, after the optional swap, lacks a leading
    // while loop.
    if (!fmal.WPFmap || !fmal.leading_seq_stm_phi.whilep || !exloop.WPFmap || !exloop.leading_seq_stm_phi.whilep)
        print_error_fail(lformat("Internal error in exec-while: formulas contain no while loops:~\n                                     ~2%~A~2%~A~%",
                              fmal, exloop))
    val (stl, str) = (fmal.leading_seq_stm_phi, exloop.leading_seq_stm_phi) //Modalities from the fmal and from the lformula are the same at this point
    // testl is the test of the left while loop; it becomes the condition of the if-then-else in
    // the new goal.
    val testl = stl.bxp
    val (alpha, beta, phi, psi) = (stl.prog, str.prog, fmal.asInstanceOf[WPFma].repl_leading_stm_wpfma(None), exloop.asInstanceOf[WPFma].repl_leading_stm_wpfma(None))
    // equal_mod_renaming returns None when the programs differ beyond a renaming, which is
    // reported as an internal error; otherwise its first component holds the parallel lists (ren1,
    // ren2).
    val ren = 
      beta.equal_mod_renaming(alpha, Simpllist.null_acilist)
    if(ren.isEmpty) print_error_anyfail(lformat("Internal error in exec-while: bodys of while loops cannot be renamed:~2%~A~2%~A~%",
                                                alpha, beta))
    val (ren1, ren2) = ren.get._1
    // Variables assigned by the left loop; the new goal quantifies over them universally.
    val y_list = alpha.asgvars
    // Critical variables occur in psi and among the renaming targets ren2 but not the sources
    // ren1. Renaming ren1 to ren2 could capture them, so they are first replaced by fresh static
    // variables and critequ records critvars = newvars. Example: ren1 = [x], ren2 = [y], psi
    // mentions y, so critvars = [y] and y becomes a fresh variable before x turns into y.
    val critvars = detintersection_eq[Xov](psi.vars, detdifference_eq[Xov](ren2, ren1))
    val forbs = detunion_eq[Xov](exloop.vars, seq.vars)
    val newvars = Variables.get_new_static_vars_if_needed(critvars, seq.vars, forbs, devinfo)
    val critequ = mk_con_equation(critvars, newvars)
    //we also don't add any necessary equations about variables that are in the renaming, but not in the formula we're executing while for, because
    //we have some logical leeway there, which is to our benefit
    val repl                  = exloop.replace(critvars, newvars, false)
    val free_repl_loop        = repl.free
    // One equation x = y per renaming pair whose source x is still free in the replaced loop
    // formula. For other pairs the function fails and mapremove2 leaves them out.
    val necessary_eqs         = mapremove2(
                                   (x:Xov, y:Xov) => if(free_repl_loop.contains(x)) mkeq(x,y)
                                                     else fail , ren1, ren2)
    val ren_exloop            = repl.replace(ren1, ren2, false)  //the loop formula after renaming
    val excep_con             = mk_t_f_conjunction(excep_exec_while(ren_exloop.prog, fmal.exceptions, ren_exloop.exceptions))
    // Both the right loop's test and testl must be expressions; otherwise a Typeerror is thrown.
    if(ren_exloop.leading_seq_stm_phi.bxp.exprp) {
      val ren_exloop_bxp = ren_exloop.leading_seq_stm_phi.bxp.asInstanceOf[Expr]
      if(testl.exprp) {
        val testlExpr = testl.asInstanceOf[Expr]
        // For all y_list: if testl holds, the right loop's test and the mapped exception
        // conditions must hold; otherwise phi implies the renamed right loop formula.
        val newphi = mkall(y_list, mkite(testlExpr, mk_t_f_con(ren_exloop_bxp, excep_con), mkimp(phi, ren_exloop)))
        // Both premises keep the whole antecedent and replace the head of the succedent. pr1 asks
        // for the renaming equations and is dropped when there are none.
        val pr1 = mkseq(seq.ant, mk_conjunction(necessary_eqs)::seq.suc.tail)
        val pr2 = mkseq(seq.ant, mk_t_f_imp(critequ, newphi)::seq.suc.tail)
        mkvtree(old_seq, if(necessary_eqs.isEmpty) List(pr2) else List(pr1, pr2), Text("execute while"))
      }
      else throw Typeerror(xformat("Error in 'excep_exec_while': testl should be an Expr but is ~A.", testl))
    }
    else throw Typeerror(xformat("Error in 'excep_exec_while': bxp should be an Expr but is ~A.", ren_exloop.prog.bxp))
  }

  /**
   * Runs exec_while on the given positions and records them as Fmaposlistrestarg in a refinement
   * result.
   */
  def exec_while_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult,
				devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val pos_list = arg.thefmaposlist
    val rtree = exec_while(seq, pos_list, devinfo)
    Ruleresult("execute while", rtree, Refineredtype, arg, Fmaposlistrestarg(pos_list), testres)
  }

  /**
   * Collects every applicable pair. With none it fails with "Rule not applicable.", with exactly
   * one it uses it, and otherwise it asks through read_execute_fmas before delegating to
   * exec_while_rule_arg.
   */
  def exec_while_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult,
				devinfo : Devinfo) : Ruleresult = {
    val all_posses = get_all_exec_while_fmas(seq, goalinfo, devinfo.devinfosysinfo.sysdatas.datasimp)
    if(all_posses.isEmpty) print_error_fail("Rule not applicable.")
    val the_pos =
      if(1==all_posses.length) all_posses.head
      else kiv.gui.OutputFunctions.read_execute_fmas("execute while", seq, all_posses)
    exec_while_rule_arg(seq, goalinfo, testres, devinfo, Fmaposlistarg(List(the_pos._1, the_pos._2)))
  }
  /**************************************************************************************************
  Execute call tactic.
  
  Execution of loop programs: ... diaf{loop a}P ... |- ... dia{loop b}Q ...
  ***************************************************************************************************/

   def exec_loop_test(antloopfma0 : Expr, exloopfma0 : Expr): Boolean = orl({
          if(!antloopfma0.WPFmap) fail
          val antloopfma = antloopfma0.asInstanceOf[WPFma]
          val antloop = antloopfma.leading_stm_dlphi
          if(!antloop.loopp) fail
          val alpha = antloop.prog
          if(!alpha.is_deterministic_on_regular_termination) fail
          val phi = antloopfma.repl_leading_stm_wpfma(None)
          val (ex, sucfmanoex)    = (exloopfma0.exp, if(exloopfma0.exp) exloopfma0.fma else exloopfma0)
          if(!sucfmanoex.WPFmap) fail
          val sucloopfma = sucfmanoex.asInstanceOf[WPFma]
          val sucloop = sucloopfma.leading_stm_dlphi
          if(!sucloop.loopp) fail
          if(!ex && (sucloop.cxp != antloop.cxp)) fail
          val beta = sucloop.prog
          val psi = sucloopfma.repl_leading_stm_wpfma(None)
          if(!beta.equal_mod_renaming_test(alpha)) fail
          if(antloopfma.boxp && (sucloopfma.diap || sucloopfma.sdiap)) fail //didn't check for deterministic then  
          if(antloopfma.diap && (sucloopfma.boxp||sucloopfma.sdiap) && !alpha.is_deterministic_on_regular_termination) fail
          true
        }
        ,
        false
        )
  /**
   * Oktestres as soon as some antecedent program formula with a leading loop has a succedent
   * partner accepted by exec_loop_test.
   */
  def execute_loop_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo): Testresult =
     if(seq.ant.exists({
          //search for antfma and sucfma such that
          //antfma has a leading loop and exec_loop_test holds for both
          antfma => antfma.WPFmap && antfma.prog.loopp && seq.suc.exists({
           sucfma => exec_loop_test(antfma, sucfma)
        })
        })) Oktestres
     else Notestres
    
  
  /**************************************************************************************************
  Execute call tactic.
  
  Strong execution of loop programs:
        ... psi |-- antfma ... |- ... sucfma ...
   where antfma and sucfma are dias / boxes with loops.
   phiant_phisuc is the pair (antfma, sucfma)
  ***************************************************************************************************/
  
  def strong_execute_loop_test(seq : Seq, phiant_phisuc : (Expr,Expr), plant : List[Expr], goalinfo : Goalinfo, devinfo : Devinfo): Testresult =
    // Repeats the structural checks of exec_loop_test, except that a box on the left needs a box
    // on the right and the renaming must exist. The simplifier then tests whether the plant
    // formulas imply the conjunction of renaming equations, and that result is returned; any fail
    // gives Notestres.
    orl({
        val sysinfo = devinfo.devinfosysinfo
        val (simpstuff, syoptions) = (sysinfo.sysdatas.datasimp, sysinfo.sysoptions)
        val (phiant, phisuc) = phiant_phisuc
        if(!phiant.WPFmap) fail
        val antloopfma = phiant.asInstanceOf[WPFma]
        val antloopprog = antloopfma.leading_stm_dlphi
        if(!antloopprog.loopp) fail
        val alpha = antloopprog.prog
        if(!alpha.is_deterministic_on_regular_termination) fail
        val psi = antloopfma.repl_leading_stm_wpfma(None)
        val (ex, phisucnoex) = (phisuc.exp, if(phisuc.exp) phisuc.fma else phisuc)
        if(!phisucnoex.WPFmap) fail
        val sucloopfma = phisucnoex.asInstanceOf[WPFma]
        val sucloopprog = sucloopfma.leading_stm_dlphi
        if(!sucloopprog.loopp) fail
        if(!ex && (sucloopprog.cxp != antloopprog.cxp)) fail
        val beta = sucloopprog.prog
        if(!phisucnoex.boxp && phiant.boxp) fail
        val ren = beta.equal_mod_renaming(alpha, Simpllist.null_acilist)
        if(ren.isEmpty) fail
        val (ren1, ren2) = ren.get._1
        // Forward simplification starts from the goal's "forward" heuristic cut formulas, or from
        // none when that lookup fails.
        val initialforwardinfo = new Forwardsimpinfo(simpstuff.forwardrules, 
          orl(goalinfo.get_goal_heuristic_info("forward").cutfmalist, Nil))
        val critvars = detintersection_eq[Xov](psi.vars, detdifference_eq[Xov](ren2, ren1))
        val forbs = detunion_eq[Xov](phisuc.vars, seq.vars)
        val newvars = Variables.get_new_static_vars_if_needed(critvars, seq.vars, forbs, devinfo)
        val critequ = mk_con_equation(critvars, newvars)
        val phisucrepl = phisuc.replace(critvars, newvars, false)
        val free_repl_loop = phisucrepl.free
        val vars_repl_loop = phisucrepl.vars
        val necessary_eqs         = mapremove2(
                                   (x:Xov, y:Xov) => if(free_repl_loop.contains(x) || vars_repl_loop.contains(y)) mkeq(x,y)
                                                     else fail , ren1, ren2) 
        kiv.simplifier.PLSimplifier.testSeqImpliesPhi(mkseq(plant, Nil), mk_conjunction(necessary_eqs),
                                       simpstuff,
                                      syoptions, initialforwardinfo, true)
      }
      ,
      Notestres
    )
  
  /**
   * An explicit argument must be one left position followed by one right position, and any other
   * shape throws Typeerror; without a position list the first formula of each side is used.
   * Notestres when a position exceeds its side's length or exec_loop_test rejects the pair.
   */
  def execute_loop_arg_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg): Testresult = {
    val (antpos, sucpos) = if(arg.fmaposlistargp){
      //check first
      val fposli = arg.thefmaposlist
      if(fposli.length != 2) throw Typeerror(List("Illegal fmaposlistarg in execute_loop_arg_test"))
      if(fposli(0).theloc != Leftloc) throw Typeerror(List("Illegal fmaposlistarg in execute_loop_arg_test"))
      if(fposli(1).theloc != Rightloc) throw Typeerror(List("Illegal fmaposlistarg in execute_loop_arg_test"))
      (fposli(0).thepos, fposli(1).thepos)
    }
    else (1,1) //default, apply to first fmas
    if(seq.ant.length < antpos || seq.suc.length < sucpos ||
       !exec_loop_test(seq.ant(antpos - 1), seq.suc(sucpos - 1))
    ) Notestres else Oktestres
  }
  
  /**
   * Walks terms and ylist in step. A term that is already a variable is kept. Any other term gets
   * a fresh variable named after its y, which joins forbs so later fresh names differ. vars lists
   * results in term order; newvars and realterms pair fresh variables with their terms, newest
   * first. Example: terms [x, f(a)], ylist [y1, y2] give ([x, y2'], ([y2'], [f(a)])). ylist must
   * be at least as long as terms.
   */
  @tailrec
  def split_vars_terms_h(terms : List[Expr], ylist : List[Xov], seqvars : List[Xov], forbs : List[Xov],
                         vars : List[Xov], newvars : List[Xov], realterms:List[Expr]) : (List[Xov],(List[Xov], List[Expr])) =
    if(terms.isEmpty) (vars, (newvars, realterms))
    else if(terms.head.xovp) split_vars_terms_h(terms.tail, ylist.tail, seqvars, forbs, vars:::List(terms.head.asInstanceOf[Xov]), newvars, realterms)
    else {
      val newvar = newxov(lformat("~A", ylist.head), ylist.head.typ, ylist.head.flexiblep, seqvars, forbs, true, false)
      split_vars_terms_h(terms.tail, ylist.tail, seqvars, newvar::forbs, vars:::List(newvar), newvar::newvars, terms.head::realterms)
    }

  /**
   * Starts the walk with empty accumulators.
   */
  def split_vars_terms(terms : List[Expr], ylist : List[Xov], seqvars : List[Xov], forbs : List[Xov]) : (List[Xov],(List[Xov], List[Expr])) =
    split_vars_terms_h(terms, ylist, seqvars, forbs, Nil, Nil, Nil)
  
  /**
   * Builds three premises: one proving the renaming equations, one executing the loop step, and
   * one for the exception mapping. It first tries to read the values of the assigned variables
   * from phi; if that fails, it uses fresh variables for all of them.
   */
  def execute_loop(seq : Seq, antpos : Int, sucpos : Int, devinfo : Devinfo): Tree = {
    /** Maps the exceptions of the loop in the antecedent to the exceptions in the succedent. */
    def excep_exec_loop(prog:PExpr, ex0:List[ExceptionSpecification], ex1:List[ExceptionSpecification]): List[Expr] = {
      val matching_and_rest = EM.partitionMatchingExceptions(ex0, ex1)
      //Every matching exception yields an implication; the succedent comes from the matching one in ex1.
      val matching_imps =
        for(exception <- matching_and_rest._1) yield {
          val matching_ex1 = ex1.filter(_ match{
                                          case x: OpExceptionSpecification => x.op == exception.asInstanceOf[OpExceptionSpecification].op
                                          case _: DefaultExceptionSpecification => false
                                        })
          mk_t_f_imp(exception.fma, matching_ex1.head.fma)
        }
      val (ex1_default_expr, ex0_default_expr) = (ex1.filter(_ match{case _ : DefaultExceptionSpecification => true
                                                                   case _ => false}).head.fma,
                                                  ex0.filter(_ match{case _ : DefaultExceptionSpecification => true
                                                                     case _ => false}).head.fma)
      //Non-matching formulas must go to the default in ex1.
      val nonmatching_imps = for(exception <- matching_and_rest._2 if exception.isInstanceOf[OpExceptionSpecification]) yield {
          mk_t_f_imp(exception.fma, ex1_default_expr)
        }
      val nonmatching_ex1 = EM.partitionMatchingExceptions(ex1, ex0)._2.filter(x => x.isInstanceOf[OpExceptionSpecification])
      //Non-matching formulas on the right may follow from nothrow of the respective operations
      val nonmatching_ex1_imp = nonmatching_ex1.foldLeft(List[Expr]())((nmimps, exception) =>
        if(prog.nothrow_op(List(exception.asInstanceOf[OpExceptionSpecification].op))) nmimps
        else {
          val impl = List(mk_t_f_imp(ex0_default_expr , exception.fma))
          nmimps ::: impl
        }
      )
      //The default of ex0 includes the default of ex1
      val default_imp = List(mk_t_f_imp(ex0_default_expr, ex1_default_expr))
      matching_imps ::: nonmatching_imps ::: nonmatching_ex1_imp ::: default_imp
    }
    // Gamma and Delta are the two sides without the executed formulas, using the same 1-based
    // positions as the indexing.
    val phiant1 = seq.ant(antpos - 1)
    val Gamma = ListFct.remove_element(antpos, seq.ant); val Delta = ListFct.remove_element(sucpos, seq.suc)
    if(!phiant1.WPFmap) fail
    val phiant0 = phiant1.asInstanceOf[WPFma]
    val loopprog = phiant0.leading_stm_dlphi
    if(!loopprog.loopp) fail
    val Loop(alpha1, cxp1) = loopprog
    val phi = phiant0.repl_leading_stm_wpfma(None)
    val phisuc0 = seq.suc(sucpos - 1)
    val (optctr, phisuc, exloop) = 
      // An existential over exactly one variable with a program-formula body is split: optctr is
      // that variable, phisuc the body and exloop the rebuilt existential. A plain program formula
      // has no counter, and anything else fails.
      if(phisuc0.exp && phisuc0.vl.length == 1 && phisuc0.fma.WPFmap)  
        (Some(phisuc0.vl.head), phisuc0.fma, Ex(phisuc0.vl, phisuc0.fma))
      else if(phisuc0.WPFmap) (None, phisuc0, phisuc0)
      else fail
    if(!phisuc.leading_seq_stm_phi.loopp) fail
    val beta = phisuc.leading_seq_stm_phi.prog
    val psi = phisuc.asInstanceOf[WPFma].repl_leading_stm_wpfma(None)
    // Without a quantifier both loops must share the counter; with one, the quantified variable
    // must be the succedent loop's counter.
    if(optctr.isEmpty){
      if(!(cxp1 == phisuc.leading_seq_stm_phi.cxp)) fail
    }
    else if(optctr.get != phisuc.leading_seq_stm_phi.cxp) fail
    val mkdbs = (p:Prog, h:Expr, e:List[ExceptionSpecification]) => if(phiant0.boxp) mkcprogfma(phiant0)(p, h, e) else mkcprogfma(phiant0)(p, h, e)
    val mkdbssuc = (p:Prog, h:Expr, e:List[ExceptionSpecification]) => if(phisuc.boxp) mkcprogfma(phisuc)(p, h, e) else mkcprogfma(phisuc)(p, h, e)
    // The antecedent's strong diamond is carried into the second premise only when the succedent
    // is existential or not a strong diamond, and the body is not deterministic on regular
    // termination.
    val keepsdiap0 = phiant0.sdiap && (exloop.exp || !exloop.sdiap) //only keep a sdiap when the critpath is also a diap
    val keepsdiap = keepsdiap0 && !beta.is_deterministic_on_regular_termination 
    val ren = 
      beta.equal_mod_renaming(alpha1, Simpllist.null_acilist)
    if(ren.isEmpty) fail
    val (ren1, ren2) = ren.get._1
    val y_list = alpha1.asgvars
    val critvars = detintersection_eq[Xov](psi.vars, detdifference_eq(ren2, ren1))
    val newvars = Variables.get_new_static_vars_if_needed(critvars, seq.vars, detunion_eq[Xov](exloop.vars, seq.vars), devinfo)
    val critequ = mk_con_equation(critvars, newvars)
    val repl_loop = exloop.replace(critvars, newvars, false)
    val free_repl_loop = repl_loop.free
    val vars_repl_loop = repl_loop.vars
    val necessary_eqs         = mapremove2(
                                   (x:Xov, y:Xov) => if(free_repl_loop.contains(x) || vars_repl_loop.contains(y)) mkeq(x,y)
                                                     else fail , ren1, ren2)
    val ren_exloop            = repl_loop.replace(ren1, ren2, false)
    val (phiant_exceps1, phiant_prog1) = if(phiant0.exp) (phiant0.repl_leading_stm_wpfma(None).exceptions,  phiant0.repl_leading_stm_wpfma(None).prog)
                                            else (phiant0.exceptions, phiant0.leading_stm_dlphi)
    val ren_exloop_exceps     = if(ren_exloop.exp) ren_exloop.fma.exceptions else ren_exloop.exceptions
    val mapped_exceps         = mk_t_f_conjunction(excep_exec_loop(phiant0.leading_stm_dlphi, phiant_exceps1, ren_exloop_exceps))
    // seq1 only serves to collect variables, which both branches below treat as names a fresh
    // variable must avoid.
    val seq1 = mkseq(seq.ant:::List(critequ), ren_exloop::Delta)
    val aloop = Loop(alpha1, cxp1)
    // From termination of the antecedent loop, a diamond over phi with default exceptions, plus
    // Gamma, the renaming equations must follow.
    val pr1 = new Seq(new Diae(aloop, phi, ExceptionSpecification.default_dia)::Gamma,
                mk_conjunction(necessary_eqs)::Delta)
    //we use up /all/ of the variables, never go back to furthest up
    orl({
       // get_values_for_vars tries to read values for y_list from phi. Non-variable values are
       // named by fresh variables, equ binds those to their terms, and new_phi equates y_list with
       // the results. If anything here fails, orl falls back to the second branch.
       val y_vals = FormulaFct.get_values_for_vars(y_list, phi, ren_exloop.vars)
       val seq1vars = seq1.vars
       val (y_varvals, (z_vars, z_vals)) = split_vars_terms(y_vals, y_list, seq1vars, seq1vars)
        val ren_exloop0 = if(ren_exloop.exp)  ren_exloop else ren_exloop.fma
        val new_exloop = ren_exloop0.replace(y_list, y_varvals, false)
        val equ = mk_con_equation(z_vars, z_vals)
        val new_phi = mk_con_equation(y_list, y_varvals)
        val new_exloop0 = 
           // When the succedent is existential and psi mentions its counter, the counter is split.
           // With fresh kappa0 and kappa1 the loop counts with kappa0, kappa in the postcondition
           // becomes kappa0 + kappa1, kappa0 is bound, and kappa1 is replaced by cxp1. Example: ∃κ
           // over a loop with ψ(κ) becomes ∃κ0 over the loop with ψ(κ0 + cxp1).
           if(ren_exloop.exp && psi.free.contains(new_exloop.fma.leading_seq_stm_phi.cxp)){
             val loopfma = new_exloop.fma
             val kappa = loopfma.prog.cxp.asInstanceOf[Xov]
             val pats = detunion_eq[Xov](new_exloop.vars, seq.vars)
             val forbs = pats
             val kappa0_1 = new_xov_list(List(kappa, kappa), pats, forbs, true)
             val kappa0 = kappa0_1.head
             val kappa1 = kappa0_1(1)
             val newloopfma = mkdbs(mkloop(loopfma.prog.prog, kappa0),
                              loopfma.fma.subst(List(kappa), List(mkap(GlobalSig.nat_add_op, kappa0_1)), false, false),
                              loopfma.exceptions)
             mkex(List(kappa0), newloopfma).subst(List(kappa1), List(cxp1), false, false)
           }
           else new_exloop
        // Assumes equ, critequ and a diamond of the antecedent loop reaching new_phi, plus the
        // succedent-shaped formula when keepsdiap holds, and must show the adjusted succedent
        // formula. pr3 asks for the mapped exception conditions from Gamma.
        val pr2 = new Seq(mk_t_f_con(
                           mk_t_f_con(equ, critequ),
                           if(keepsdiap) Con(new Diae(aloop, new_phi, phiant0.exceptions), (mkdbssuc(aloop, phi, phiant0.exceptions)))
                           else  new Diae(aloop, new_phi, phiant0.exceptions))::Gamma,
                       new_exloop0::Delta)
        val pr3 = new Seq(Gamma, mapped_exceps::Delta)
        mkvtree(seq, List(pr1, pr2, pr3), Text("execute loop"))
      }
      ,
      //all the same variables
      {
       // Fallback: every assigned variable gets a fresh variable, and phi rewritten to those
       // variables is assumed next to the diamond.
       val seq1vars = seq1.vars
       val new_vars = new_xov_list(y_list, seq1vars, seq1vars, true)
       val new_phi  = mk_con_equation(y_list, new_vars) 
       val phi_subst = phi.replace(y_list, new_vars, false)
       val new_exloop = (if(ren_exloop.exp)  ren_exloop else ren_exloop.fma).replace(y_list, new_vars, false)
       val new_exloop0 = 
           if(ren_exloop.exp && psi.free.contains(new_exloop.fma.prog.cxp)){
             val loopfma = new_exloop.fma
             val kappa = loopfma.prog.cxp.asInstanceOf[Xov]
             val pats = detunion_eq[Xov](new_exloop.vars, seq.vars)
             val forbs = pats
             val kappa0_1 = new_xov_list(List(kappa, kappa), pats, forbs, true)
             val kappa0 = kappa0_1.head
             val kappa1 = kappa0_1(1)
             val newloopfma = mkdbs(mkloop(loopfma.prog.prog, kappa0),
                              loopfma.fma.subst(List(kappa), List(mkap(GlobalSig.nat_add_op, List(kappa0, kappa1))), false, false),
                              loopfma.exceptions)
             mkex(List(kappa0), newloopfma).subst(List(kappa1), List(cxp1), false, false)
           }
           else new_exloop
       val pr2 = new Seq(mk_t_f_con(critequ, if(keepsdiap) Con(new Diae(aloop, new_phi, phiant0.exceptions), (Con(phi_subst, (mkdbssuc(aloop, phi, phiant0.exceptions)))))
                            else Con(new Diae(aloop, new_phi, phiant0.exceptions), phi_subst))::Gamma,
                        new_exloop0::Delta)
       val pr3 = new Seq(Gamma, mapped_exceps::Delta)
       mkvtree(seq,List(pr1, pr2, pr3), Text("execute loop"))
        } 
        )
   
  } 
   
  /**************************************************************************************************
  "Semi"-forward rule for execute-loop:
   all pairs of a formula with a leading loop in the antecedent and a formula
   in the succedent for which exec_loop_test holds
  ***************************************************************************************************/
  def get_all_exec_loop_fmas(seq : Seq): List[(Fmapos, Fmapos)] = {
    // Pairs every antecedent program formula with a leading loop with every succedent formula
    // accepted by exec_loop_test, in sequent order. Positions are the indices produced by
    // enumerate.
    val enantfmas = enumerate(seq.ant)
    val ensucfmas = enumerate(seq.suc)
    enantfmas.flatMap((enantfma:(Int,Expr)) => { val (antpos, antfma) = enantfma
      if(antfma.WPFmap && antfma.prog.loopp)
        ensucfmas.flatMap(
          (ensucfma:(Int,Expr)) => { val (sucpos, sucfma) = ensucfma
            if(exec_loop_test(antfma, sucfma)) List((Fmapos(Leftloc, antpos), Fmapos(Rightloc, sucpos)))
            else Nil
        })
      else Nil
        })
  }
  
  /**
   * Collects candidate pairs as exec_while_rule does and prompts with the label "execute call"
   * when more than one pair exists.
   */
  def execute_loop_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult = { 
    val all_posses = get_all_exec_loop_fmas(seq)
    if(all_posses.isEmpty) print_error_fail("Rule not applicable.")
    val the_pos = if(all_posses.length==1) all_posses.head
    else kiv.gui.OutputFunctions.read_execute_fmas("execute call", seq, all_posses)
    execute_loop_rule_arg(seq, goalinfo, testres, devinfo, Fmaposlistarg(List(the_pos._1, the_pos._2)))
  }  
  
  /**
   * Validates the argument as execute_loop_arg_test does. It records explicit left and right
   * positions in the result even when the default (1,1) was used.
   */
  def execute_loop_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult,
				devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val (antpos, sucpos) = if(arg.fmaposlistargp){
      //check first
      val fposli = arg.thefmaposlist
      if(fposli.length != 2) throw Typeerror(List("Illegal fmaposlistarg in execute_loop_arg_test"))
      if(fposli(0).theloc != Leftloc) throw Typeerror(List("Illegal fmaposlistarg in execute_loop_arg_test"))
      if(fposli(1).theloc != Rightloc) throw Typeerror(List("Illegal fmaposlistarg in execute_loop_arg_test"))
      (fposli(0).thepos, fposli(1).thepos)
    }
    else (1,1) //default, apply to first fmas
    val rtree = execute_loop(seq, antpos, sucpos, devinfo)
    Ruleresult("execute loop", rtree, Refineredtype, arg, Fmaposlistrestarg(List(Fmapos(Leftloc,antpos), Fmapos(Rightloc,sucpos))), testres)
  }    
  
}
