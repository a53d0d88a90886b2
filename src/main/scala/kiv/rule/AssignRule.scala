/*
 * Applies the sequent-calculus rule that executes the leading parallel assignment of a
 * dynamic-logic formula, on either side of a sequent. The test functions check that some formula,
 * or the one at a given position, starts with a parallel assignment. Under the useheapasgp option
 * they also require a matching separation formula in the antecedent for each assignment to a
 * congruence sort. The rule functions find the position, take the formula out of its side and pass
 * it to modify_assign_fun, which builds the premises and the renaming of old to fresh variables.
 * Both are packed into a Ruleresult.
 */
package kiv.rule

import kiv.expr._
import kiv.prog.Throw0
import kiv.proof.{Goalinfo, Seq, Text, TreeConstrs}
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.simplifier.redap
import kiv.kivstate.Devinfo
import kiv.util._

// (DL Assign right):
// Gamma -> [x:=tau](phi), Delta
// -->   Gamma -> phi[x:=tau], Delta
//       (if leading_asgs(phi[x:=tau]) =< leading_asgs(phi), otherwise with new variables x' for x)
//       Gamma -> not(strongpre)(x):throw(sigma), Delta     (for every sigma in Epsilon)
// The admissibility conditions are the usual side condition for introducing new variables:
// x' new variable, not in phi, Gamma, Delta
// This works for:
//    liste von einfachen zuweisungen    x1,...,z1 := t1, ..., tn

// (DL Assign left):
// Gamma, [x:=tau](phi) -> Delta
//  -->   Gamma, phi[x:=tau] -> Delta
//        Gamma, not(strongpre)(x):throw(sigma) -> Delta       (for every sigma in Epsilon)
//    with new variables x' subst. for x in phi, plus its delta.

object AssignRule
{
  import Primitive.{contains_eq, indexOf_eq, detunionfold_eq, detdifference_eq, detunion, fsts, Map2, Map3}
  import RuleIO._
  import DefNewSig._
  import Vars._
  import GlobalSig._
  import ExprConstrs._
  import FormulaFct._
  import Exprfuns._
  import HeapFct._
  import Basicfuns._
  import ListFct._
  import TreeConstrs._
  import ScalaExtensions._

  /**
   * Returns the premises (main premise first, then one per thrown operation) and the renaming pair
   * (all_xs, all_new_xs); leftp selects whether the formula came from the antecedent or the
   * succedent.
   */
  def modify_assign_fun(theasgfma : WPFma, leftp : Boolean, rest_ant : List[Expr],
                        rest_suc : List[Expr], congops : List[Op], congsorts : List[TyCo]) : (List[Seq], (List[Xov], List[Xov])) = {
    val asgli = theasgfma.leading_stm_dlphi.assignlist1
    val assignType = unit_type

    //Partitioning assignments, between normal assignments and those
    //assigning a new core
    val phi = theasgfma.repl_leading_stm_wpfma(None)
    val (asgs, rcasgs) = asgli.partition(_.asgp)
    // Only assignments to a congruence sort whose right side is not a variable become congruence
    // assignments; assigning a plain variable stays a normal assignment.
    val (cong_asgs, normal_asgs) = if(congsorts.nonEmpty)
                                        asgs partition (asg =>
                                                         ((asg.vari.typ.tyapp && contains_eq(congsorts, asg.vari.typ.tyco))) && !asg.term.xovp)
                                     else (Nil, asgs)
    // Each congruence operator is looked up at the index of its sort in congsorts; callers derive
    // congsorts from congops by map, so the indices line up.
    val (xs, cxs, cong_xs, cong_ops) = (normal_asgs map (_.vari), rcasgs map (_.vari), cong_asgs map (_.vari),
                                        cong_asgs map (_.vari.typ.tyco) map (tc => congops(indexOf_eq(congsorts, tc))))

    // ctaus keeps only the rcasgs that satisfy casgp, while cxs takes every rcasg variable.
    val (taus, ctaus, cong_taus) = (normal_asgs map (_.termAsExpr), rcasgs filter (x => x.casgp) map (_.termAsExpr),
                                    cong_asgs map (_.termAsExpr))
    // Only the normal assignments are substituted into phi; congruence and core variables are
    // handled by renaming and constraints below.
    val phi_subst = phi.subst(xs, taus, false, false)
    // Every variable occurring in phi, in any assigned term or in the rest of the sequent; fresh
    // variables must avoid all of them.
    val pats = detunionfold_eq(phi.vars, vars_exprlist(taus), vars_exprlist(ctaus), vars_exprlist(cong_taus),
                                    vars_exprlist(rest_ant), vars_exprlist(rest_suc))
    //No cong_xs and cxs here.
    val forbs = pats
    // Substitution is kept only if it does not add leading assignments to phi; e.g. one leading
    // assignment before and two after gives okp false, and fresh variables plus equations are used
    // instead.
    val okp = (count_leading_asgs(phi_subst) <= count_leading_asgs(phi))
    val new_xs = if(okp) xs else new_xov_list(xs, pats:::cong_xs:::cxs, forbs:::cong_xs:::cxs, true)
    //New variables for core reference variables
    val new_cong_xs = new_xov_list(cong_xs, pats:::xs:::new_xs:::cxs, forbs:::xs:::new_xs:::cxs, true)
    // Each later batch of fresh variables also avoids all earlier ones, so the three renamings
    // never produce clashing names.
    val new_cxs = new_xov_list(cxs, pats:::xs:::new_xs:::cong_xs:::new_cong_xs, forbs:::xs:::new_xs:::cong_xs:::new_cong_xs, true)
    // Congruence and core variables are always renamed; normal variables only when okp is false.
    val (all_xs,all_new_xs) = if(okp) (cong_xs:::cxs,new_cong_xs:::new_cxs) else (xs:::cong_xs:::cxs,new_xs:::new_cong_xs:::new_cxs)
    // The fresh variables now stand for the values before the assignment, so the assigned terms
    // are rewritten to use them, as is the rest of the sequent below.
    val new_taus   = taus.map(_.replace(all_xs, all_new_xs, true))
    val new_ctaus  = ctaus.map(_.replace(all_xs, all_new_xs, true))
    val new_con_taus= cong_taus.map(_.replace(all_xs, all_new_xs, true))
    // When okp is false, phi keeps the original x, which now means the value after the assignment;
    // new_eqcon links it to the renamed term.
    val new_phi1 = if(okp) phi_subst else phi

    //Generation of delta and epsilon constraints for diamond vs. box modality
    val aplist = Map2(({(x: Expr, cx: Xov) => redap.mkredapIntern(x,List(cx))._1}), new_ctaus, cxs)
    val deltalist = Map2(({(x: Expr, cx: Xov) => x.delta(List(List(cx)))}), aplist, cxs)
    // Conjunction over all core variables of delta_i & ap_i, in that order.
    val deltaappred = mk_t_f_conjunction(Map2(({(x: Expr, y: Expr) => mk_t_f_con(y,x)}), aplist,deltalist))
    val ap_conjunction = mk_t_f_conjunction(aplist)
    val delta_conjunction = mk_t_f_conjunction(deltalist)

    val new_phi = if(!cxs.isEmpty) {                     //No boxes at all for empty cxs!
    	            // Diamond case: on the right the core variables are bound existentially, on
    	            // the left they are left free.
    	            if(theasgfma.diap)
    	              if(leftp) mk_t_f_con(deltaappred, new_phi1) else mkex(cxs, mk_t_f_con(deltaappred, new_phi1))
                  	else
                  	  if(theasgfma.sdiap && leftp) 
                  	    //We have (ex(cx', delta1(cx')&aps(cx')))
                  	    //and all(cx',(delta1(cx')&aps(cx')->phi)
                  	    //->(all(cx,delta(cx)->aps(cx)->phi)&ex(cx,delta(cx))
                  	    mk_t_f_con(
                  	      mkall(cxs, mk_t_f_con(delta_conjunction, mk_t_f_imp(ap_conjunction, new_phi1))),
                  	      mk_t_f_ex(cxs,deltaappred))
                  	  else 
                  	    // Box case: on the left the core variables are bound universally, on the
                  	    // right the implication keeps them free.
                  	    if(leftp) mkall(cxs, mk_t_f_imp(deltaappred, new_phi1))
                  	    else mk_t_f_imp(deltaappred, new_phi1)
                  	 } else new_phi1

    // Equations x = tau' for renamed normal variables, plus op(x, tau') for each congruence
    // variable with its congruence operator.
    val new_eqcon = mk_conjunction((if(okp) Nil else Map2(mkeq, xs, new_taus)) :::
    						      Map3({(x: Expr, op: Op, y: Expr) => mkopap(op, List(x, y))}, cong_xs, cong_ops, new_con_taus))
    // Each assigned term yields a pair; its first part is a definedness condition, conjoined here,
    // its second a list of (thrown operation, condition).
    val deltaepsilons = (taus:::ctaus:::cong_taus).map(_.deltaEpsilon)
    val deltacon = mk_t_f_conjunction(fsts(deltaepsilons))
    // Merges the exception lists of all terms with detunion, so an operation/condition pair that
    // several terms share yields one premise.
    val epsilon_of_taus = deltaepsilons.foldRight (Nil : List[(Op, Expr)]) {
      (current_de, current_epsilon) => detunion(current_epsilon, current_de._2)
    }
    // The definedness condition speaks about pre-assignment values, so it gets the same renaming
    // as the terms.
    val newdeltacon = deltacon.replace(all_xs, all_new_xs, true)
    val new_ant0 = SubstRepl.replace_exprs(rest_ant, all_xs, all_new_xs, true)
    val new_suc0 = SubstRepl.replace_exprs(rest_suc, all_xs, all_new_xs, true)
    //If new variables have not been introduced(-> this we can only check via all_xs), we can also drop
    //the equations in the update description.
    val pr1 = if(detdifference_eq(all_xs, cxs).isEmpty)
                // Only core variables were renamed, so there are no equations to add: the left
                // side gets delta & phi, the right side delta -> phi.
                if(leftp) Seq(mk_t_f_con(newdeltacon,new_phi)::new_ant0, new_suc0)
                else Seq(new_ant0, mk_t_f_imp(newdeltacon, new_phi)::new_suc0)
    	       else
                 // Otherwise the left side adds phi and delta & equations to the antecedent; the
                 // right side puts delta & equations in the antecedent and phi in the succedent.
                 if(leftp) Seq(new_phi::mk_t_f_con(newdeltacon,new_eqcon)::new_ant0, new_suc0)
                 else Seq(mk_t_f_con(newdeltacon,new_eqcon):: new_ant0, new_phi::new_suc0)
    // Exception premises use the unrenamed rest of the sequent and the original formula, whose
    // leading statement is replaced by a throw of the operation; left conjoins the condition,
    // right makes it a premise of an implication.
    val pr2list = if(leftp) epsilon_of_taus map {
                    case (thrown_operation, exception_condition) => {
                      val throwfma = theasgfma.repl_leading_stm_wpfma(Some(new Throw0(thrown_operation, assignType)))
                      Seq(mk_t_f_con(exception_condition, throwfma)::rest_ant, rest_suc) }}
    else epsilon_of_taus map {
                 case (thrown_operation, exception_condition) => {
                   val throwfma = theasgfma.repl_leading_stm_wpfma(Some(new Throw0(thrown_operation, assignType)))
                   Seq(rest_ant, mk_t_f_imp(exception_condition, throwfma)::rest_suc) }}
    (pr1::pr2list, (all_xs,all_new_xs))
  }

  /**
   * True for a weakest-precondition formula whose leading statement is a parallel assignment.
   */
  def dl_assign_test_phi(phi : Expr) = phi.WPFmap && phi.leading_seq_stm_phi.parasgp

  /**
   * Like dl_assign_test_phi, but every heap reference taken from a congruence assignment needs a
   * separation formula among the antecedent applications; with no congruence assignments forall on
   * the empty list makes this equal to the plain test.
   */
  def heap_dl_assign_test_phi(phi : Expr, antaps0 : List[Ap], congsorts : List[TyCo]) =
    if(phi.WPFmap)
    {
      val parasg = phi.leading_seq_stm_phi
      if(parasg.parasgp)
      {
        val congasgs = parasg.assignlist1.filter(asg => { val ty = asg.vari.typ; ty.tyapp && contains_eq(congsorts, ty.tyco) })
        val hr_list = congasgs flatMap hr_of_asg
        // Equations only feed the equality closure of each reference; the remaining applications
        // are the candidates for the separation formula.
        val (anteqs, antaps) = antaps0.partition(_.equp)
        hr_list forall (hr => antaps.exists((x : Ap) => is_sepfma_for(x, hr._1, eqclos(hr._2, anteqs))))
      }
      else
        false
    }
    else
      false

  //box assignment, right, without args.
  def dl_assign_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    if(seq.suc.exists(dl_assign_test_phi)) Oktestres else Notestres

  //heap version
  def heap_dl_assign_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
  {
    // Each congruence sort is the type constructor of the first argument type of its congruence
    // operator.
    val congsorts = congops_of_spec(devinfo.devinfosysinfo.sysdatas.dataspec) map (_.typ.typelist.head.tyco)
    val antaps = seq.ant.filterType[Ap]
    if (seq.suc.exists(x => heap_dl_assign_test_phi(x, antaps, congsorts))) Oktestres else Notestres
  }

  //box assignment, right, with args.
  def dl_assign_r_arg_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, args : Rulearg) : Testresult =
    // Passes either for a right-side position argument whose formula passes, or for an empty
    // argument when the first succedent formula passes; && binds tighter than ||.
    if(args.fmaposargp && args.thefmapos.theloc.rightlocp && orl(dl_assign_test_phi(seq.select_fpos(args.thefmapos)), false) ||
       args.emptyargp && seq.suc.nonEmpty && dl_assign_test_phi(seq.suc.head)) Oktestres else Notestres

  //heap version
  def heap_dl_assign_r_arg_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, args : Rulearg) : Testresult =
    {
      val congsorts = congops_of_spec(devinfo.devinfosysinfo.sysdatas.dataspec) map (_.typ.typelist.head.tyco)
      val antaps = seq.ant.filterType[Ap]
      if(
        args.fmaposargp && args.thefmapos.theloc.rightlocp && orl(heap_dl_assign_test_phi(seq.select_fpos(args.thefmapos), antaps, congsorts), false) ||
          args.emptyargp && seq.suc.nonEmpty && heap_dl_assign_test_phi(seq.suc.head, antaps, congsorts)
      ) Oktestres else Notestres
    }

  //box assignment, left, without args.
  def dl_assign_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    if(seq.ant.exists(dl_assign_test_phi)) Oktestres else Notestres

  //heap version
  def heap_dl_assign_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
  {
    val congsorts = congops_of_spec(devinfo.devinfosysinfo.sysdatas.dataspec) map (_.typ.typelist.head.tyco)
    // The applications themselves are excluded from the candidate formulas and serve only as
    // separation facts.
    val (antaps, antrest) = seq.ant.partitionType[Ap]
    if (antrest.exists(x => heap_dl_assign_test_phi(x, antaps, congsorts))) Oktestres else Notestres
  }

  //box assignment, left, with args.
  def dl_assign_l_arg_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, args : Rulearg) : Testresult =
    if(args.fmaposargp && args.thefmapos.theloc.leftlocp && orl(dl_assign_test_phi(seq.select_fpos(args.thefmapos)), false) ||
       args.emptyargp && seq.ant.nonEmpty && dl_assign_test_phi(seq.ant.head))
      Oktestres
    else
      Notestres

  //heap version
  def heap_dl_assign_l_arg_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, args : Rulearg) : Testresult =
    {
      val congsorts = congops_of_spec(devinfo.devinfosysinfo.sysdatas.dataspec) map (_.typ.typelist.head.tyco)
      val antaps = seq.ant.filterType[Ap]
      if(
        args.fmaposargp && args.thefmapos.theloc.leftlocp && orl(heap_dl_assign_test_phi(seq.select_fpos(args.thefmapos), antaps, congsorts), false) ||
          args.emptyargp && seq.ant.nonEmpty && heap_dl_assign_test_phi(seq.ant.head, antaps, congsorts)
      )
        Oktestres
      else
        Notestres
    }

  // The tests of the rules: the heap versions where the rules take heap assignments (option
  // useheapasgp), as dl_assign_r_rule_arg and dl_assign_l_rule_arg do.
  def assign_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    // The heap tests are chosen exactly when the rule will also use congruence operators, keeping
    // test and rule consistent.
    if(devinfo.devinfosysinfo.sysoptions.useheapasgp) heap_dl_assign_r_test(seq, goalinfo, devinfo) else dl_assign_r_test(seq, goalinfo, devinfo)

  def assign_r_arg_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, args : Rulearg) : Testresult =
    if(devinfo.devinfosysinfo.sysoptions.useheapasgp) heap_dl_assign_r_arg_test(seq, goalinfo, devinfo, args)
    else dl_assign_r_arg_test(seq, goalinfo, devinfo, args)

  def assign_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    if(devinfo.devinfosysinfo.sysoptions.useheapasgp) heap_dl_assign_l_test(seq, goalinfo, devinfo) else dl_assign_l_test(seq, goalinfo, devinfo)

  def assign_l_arg_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, args : Rulearg) : Testresult =
    if(devinfo.devinfosysinfo.sysoptions.useheapasgp) heap_dl_assign_l_arg_test(seq, goalinfo, devinfo, args)
    else dl_assign_l_arg_test(seq, goalinfo, devinfo, args)

  def dl_assign_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, args : Rulearg) : Ruleresult =
  {
    // Without a position argument the first succedent formula is used; positions are 1-based, as
    // the pos - 1 index shows.
    val fpos = if(args.fmaposargp) args.thefmapos else Fmapos(Rightloc, 1)
    val pos = fpos.thepos
    val opts = devinfo.devinfosysinfo.sysoptions
    val heapp = opts.useheapasgp
    val congops = if(heapp) congops_of_spec(devinfo.devinfosysinfo.sysdatas.dataspec) else Nil
    val congsorts = congops map (_.typ.typelist.head.tyco)    
    val rest_suc = remove_element(pos, seq.suc)
    // The cast relies on the test having confirmed a weakest-precondition formula at this
    // position.
    val theasgfma = seq.suc(pos - 1).asInstanceOf[WPFma]
    val (prems, ren) = modify_assign_fun(theasgfma, false, seq.ant, rest_suc, congops, congsorts)
    val res_tree = mkvtree(seq, prems, Text("assign right rule"))
    // Asgrenrestarg stores the position and the old-to-new variable renaming.
    Ruleresult("assign right", res_tree, Refineredtype, args, Asgrenrestarg(fpos, ren), testres)
  }

  def dl_assign_r_rule_enter_position(seq : Seq) : Fmapos =
  {
    // The position comes from get_position, searching the succedent with the plain test.
    var pos = get_position(seq.suc, "assign right", dl_assign_test_phi)
    Fmapos(Rightloc, pos)
  }

  private def heap_dl_assign_r_rule_enter_position(seq : Seq, devinfo : Devinfo) : Fmapos =
  {
    val congsorts = congops_of_spec(devinfo.devinfosysinfo.sysdatas.dataspec) map (_.typ.typelist.head.tyco)
    val antaps = seq.ant.filterType[Ap]
    Fmapos(Rightloc, get_position(seq.suc, "assign right", (x : Expr) => heap_dl_assign_test_phi(x, antaps, congsorts)))
  }

  def dl_assign_r_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo) : Ruleresult =
    // Finds the position itself, with the heap or the plain test depending on useheapasgp, then
    // delegates to the argument version.
    dl_assign_r_rule_arg(
                         seq,
                         goalinfo,
                         testres,
                         devinfo,
                         Fmaposarg(if(devinfo.devinfosysinfo.sysoptions.useheapasgp) heap_dl_assign_r_rule_enter_position(seq, devinfo)
                                   else dl_assign_r_rule_enter_position(seq)))

  def dl_assign_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, args : Rulearg) : Ruleresult =
  {
    // Without a position argument the first antecedent formula is used.
    val fpos = if(args.fmaposargp) args.thefmapos else Fmapos(Leftloc, 1)
    val pos = fpos.thepos
    val opts = devinfo.devinfosysinfo.sysoptions
    val heapp = opts.useheapasgp
    val congops = if(heapp) congops_of_spec(devinfo.devinfosysinfo.sysdatas.dataspec) else Nil
    val congsorts = congops map (_.typ.typelist.head.tyco)
    val rest_ant = remove_element(pos, seq.ant)
    val theasgfma = seq.ant(pos - 1).asInstanceOf[WPFma]
    // The full succedent stays as the other side; only the antecedent loses the assignment
    // formula.
    val (prems, ren) = modify_assign_fun(theasgfma, true, rest_ant, seq.suc, congops, congsorts)
    val res_tree = mkvtree(seq, prems, Text("assign left rule"))
    Ruleresult("assign left", res_tree, Refineredtype, args, Asgrenrestarg(fpos, ren), testres)
  }

  def dl_assign_l_rule_enter_position(seq : Seq) : Fmapos =
  {
    var pos = get_position(seq.ant, "assign left", dl_assign_test_phi)
    Fmapos(Leftloc, pos)
  }

  private def heap_dl_assign_l_rule_enter_position(seq : Seq, devinfo : Devinfo) : Fmapos =
  {
    val congsorts = congops_of_spec(devinfo.devinfosysinfo.sysdatas.dataspec) map (_.typ.typelist.head.tyco)
    val antaps = seq.ant.filterType[Ap]
    // The heap search covers the whole antecedent, including the applications that serve as
    // separation facts.
    Fmapos(Leftloc, get_position(seq.ant, "assign left", (x : Expr) => heap_dl_assign_test_phi(x, antaps, congsorts)))
  }

  def dl_assign_l_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo) : Ruleresult =
    // Same delegation as for the right rule, searching the antecedent instead.
    dl_assign_l_rule_arg(
                         seq, goalinfo,
                         testres,
                         devinfo,
                         Fmaposarg(if(devinfo.devinfosysinfo.sysoptions.useheapasgp) heap_dl_assign_l_rule_enter_position(seq, devinfo)
                                   else dl_assign_l_rule_enter_position(seq)))

}
