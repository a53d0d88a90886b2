/*
 * Implements a temporal-logic proof rule for a formula whose leading statement is a parallel
 * assignment made of plain, random and choose assignments, on either side of a sequent. The test
 * functions check applicability with tl_assign_pred through the generic RuleGenerator helpers. The
 * rule functions pass one of the two premise builders to TLRuleGenerator, curried with the side
 * flag. The global option tlwithdefinedness decides which builder is used. Both builders turn the
 * assignment into a one-step formula over primed variables and wrap it into TLPremise lists.
 */
package kiv.tlrule

import kiv.expr._
import kiv.prog.{ProgConstrs, Skip, Throw0}
import kiv.proof.{Goalinfo, Seq, Tree}
import kiv.rule._
import kiv.signature.GlobalSig
import kiv.simplifier.redap.mkredapIntern
import kiv.tlrule.TLRuleGenerator.{TLPremise, TlRuleResult}
import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.expr.Exprfuns._
import kiv.expr.ExprConstrs._
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint.lformat
import kiv.tl.Param.mkprimedeqs
import kiv.util.GlobalOptions
import kiv.expr.FormulaPattern._
import kiv.expr.FormulaFct.mk_t_f_con
import kiv.expr.FormulaFct.mk_t_f_conjunction

object AssignRule {

  /**
   * True only for a parallel assignment whose every element is a plain, random or choose assignment. Any
   * failure while inspecting phi makes the result false.
   */
  def tl_assign_pred(phi : Expr, devinfo : Devinfo): Boolean = orl({
      val pasg = phi.leading_stm_tlphi
      pasg.parasgp && pasg.assignlist1.forall(asg => asg.asgp || asg.rasgp || asg.casgp)
    },
    false)

  /* phi(v_1,...,v_n,v_1',...,v_n') --> phi(w_1',...,w_k', v_1',...,v_n')
     vars has to be a sublist of the bound variables */
  def primevars_plfma(phi : Expr, vars : List[Xov]) : Expr = {
    // Variables of phi outside vars; detdifference_eq keeps phi.free's order, and only these are
    // handed to map_plfma together with the Prime constructor.
    val restvars = detdifference_eq(phi.free,vars)
    phi.map_plfma(restvars,x=>(Prime(x)))
  }

  /************************************************************************
  * Modify-tl-assign-fun                                                 *
  ************************************************************************/

  def modify_tl_assign_fun_nodelta (leftp : Boolean) (phi : Expr, restseq : Seq, rotginfo : Goalinfo, devinfo : Devinfo) : TlRuleResult = {
    // Rest formula after the leading assignment is removed; if repl_leading_stm_phi fails, Snx
    // Laststep is used instead.
    val alpha0 = orl(phi.repl_leading_stm_phi(None, false), mksnx(Laststep))
    val assigns = phi.leading_stm_tlphi.assignlist1
    // Plain assignments go to asgs; the rest are split again into choose assignments (casgs) and
    // random assignments (rasgs).
    val (asgs,crasgs) = assigns.partition(_.asgp)
    val (casgs,rasgs) = crasgs.partition(_.casgp)
    val (rxs,cxs,cts) = (rasgs.map(_.vari), casgs.map(_.vari), casgs.map(_.chooseterm))
    // Each choose term is applied to the primed chosen variable via mkredapIntern, keeping only
    // the reduced formula. So for a choose of x with term p, the constraint is p(x').
    val casgfmas = Map2((cxp : Expr,ct : Expr) => {val (res,_) = mkredapIntern(ct, List(cxp)); res},
                        cxs.map(mkprime),cts)
    val (ax,at) = (asgs.map(_.vari),asgs.map(_.termAsExpr))
    // Program variables not assigned at all. Random-assigned variables are excluded here and get
    // no equation, so their primed values stay unconstrained.
    val restvars = detdifference_eq(phi.vl,ax ++ rxs ++ cxs)
    val eqs = mk_t_f_con(mk_con_equation(ax.map(mkprime), at), mk_t_f_conjunction(casgfmas))
    // Step relation: not Blocked, the assignment equations and choose constraints, plus
    // mkprimedeqs for the untouched variables. For example, with vl = [x, y, z], x := 1 and a
    // random y, eqs is x' = 1, restvars is [z], and y' is left free.
    val nblveq = mkcon(mkneg(Blocked),mkcon(eqs,mkprimedeqs(restvars)))

    val prem_step_dropmain_list =
      if (leftp) {
        if (phi.varprogexprp)
          // for varprog, no separate Taut premise is needed, just move out the nblveq
          List(TLPremise(mkcon(alpha0,nblveq), true, false))
        else {
          val (extrely, extguar) = (phi.fullrely,phi.fullguar)
          List(TLPremise( {
            // Checks the exact fallback shape Snx Laststep that alpha0 takes when the rest formula
            // could not be built.
            if (alpha0.snxp && alpha0.fma.lastp)
              // catch the special case where alpha0 = Snx Laststep, branching on whether nblveq is true in
              // the current state, so that alpha0 has to hold forever
              mkimp(mkcon(nblveq,mksnx(Laststep)),mkcon(extguar,mkimp(extrely,mksnx(phi.fma))))
            else
              // General left case: one premise that combines the guarantee under a step to the
              // varprog formula with the rely assumption leading to alpha0.
              mkcon(mkimp(mkcon(nblveq,mksnx(mkvarprogexpr(phi.vl,phi.prog))),extguar),
                mkimp(mkcon(nblveq,extrely),alpha0))
        }, true, false))
        }
      }
      else  {
        if (phi.varprogexprp)
          List(TLPremise(mkcon(alpha0,nblveq), true, false))
        else {
          val (extguar, extrely0) = (phi.fullguar,phi.fullrely)
          // Rebuilds the rely from the first conjunct of fullrely and an implication from parts of
          // fullguar's second conjunct. This accesses fma1/fma2 and so relies on the nesting these
          // formulas have.
          val extrely = mkcon(extrely0.fma1, mkimp(extguar.fma2.fma1,extrely0.fma2.fma2))
          // fails on an illegal shape of alpha0; the value itself is not used
          val snxbeta =
            if (alpha0.snxp && alpha0.fma.lastp)
              alpha0
            else if (alpha0.snxp && (alpha0.fma.rgboxp || alpha0.fma.rgdiap))
              mksnx(mkvarprogexpr(phi.vl,alpha0.fma.prog))
            else if (alpha0.conp && alpha0.fma2.snxp && (alpha0.fma2.fma.rgboxp || alpha0.fma2.fma.rgdiap))
              mkcon(alpha0.fma1,mksnx(mkvarprogexpr(phi.vl,alpha0.fma2.fma.prog)))
            else
              print_error_anyfail(lformat("Illegal formula ~A in modify-assign-fun", alpha0))
          val prem3 =
            if (alpha0.snxp && alpha0.fma.lastp)
              // special case alpha0 = Snx Laststep
              mkimp(mkcon(nblveq,mkcon(mksnx(Laststep),mkcon(phi.guar,extrely))), mksnx(phi.fma))
            else
              mkimp(mkcon(nblveq,mkcon(mkneg(Laststep),mkcon(phi.guar,extrely))),alpha0)
          // Right case yields three premises: each conjunct of extguar must follow from a
          // non-final step, and prem3 carries the rest of the run.
          List(TLPremise(mkimp(mkcon(nblveq,mkneg(Laststep)),extguar.fma1), true, true),
            TLPremise(mkimp(mkcon(nblveq,mkneg(Laststep)),extguar.fma2), true, true),
            TLPremise(prem3, true, false))
        }
      }
    // Only the premise list is filled; the other two TlRuleResult fields stay empty.
    TlRuleResult(prem_step_dropmain_list,Nil,Nil)
  }

  /************************************************************************
    * with delta-formula generation                                         *
    ************************************************************************/

  def modify_tl_assign_fun (leftp : Boolean) (phi : Expr, restseq : Seq, rotginfo : Goalinfo, devinfo : Devinfo) : TlRuleResult = {
    // Same construction as the no-delta variant, but the fallback is nextfinalstateformula, and
    // the backtick matches below compare alpha0 against that exact value.
    val alpha0 = orl(phi.repl_leading_stm_phi(None, false), nextfinalstateformula)
    // Type given to every Throw0 created below.
    val assignType = GlobalSig.unit_type
    val assigns = phi.leading_stm_tlphi.assignlist1
    val (asgs,crasgs) = assigns.partition(_.asgp)
    val (casgs,rasgs) = crasgs.partition(_.casgp)
    val (rxs,cxs,cts) = (rasgs.map(_.vari),
                         casgs.map(_.vari),
                         casgs.map(_.chooseterm))
    val casgfmas = Map2((cxp : Expr,ct : Expr) => {val (res,_) = mkredapIntern(ct, List(cxp)); res},
      cxs.map(mkprime),cts)
    val (ax,at) = (asgs.map(_.vari),asgs.map(_.termAsExpr))
    val restvars = detdifference_eq(phi.vl,ax ++ rxs ++ cxs)
    val eqs = mk_t_f_con(mk_con_equation(ax.map(mkprime), at), mk_t_f_conjunction(casgfmas))
    val nblveq = mkcon(mkneg(Blocked),mkcon(eqs,mkprimedeqs(restvars)))
    // Plain assignment terms first, then choose terms; each yields a definedness formula (delta)
    // and a list of exception conditions (epsilon) via deltaEpsilon.
    val asgTerms = asgs.map(_.termAsExpr) ::: casgs.map(_.chooseterm)
    val (asgDeltas, asgEpsilons) = asgTerms.map(_.deltaEpsilon).unzip
    // Delta conjuncts from all terms are split, deduplicated and joined into one conjunction, so a
    // condition shared by two terms appears once.
    val fullDelta = mk_t_f_conjunction(asgDeltas.flatMap(_.split_conjunction).distinct)
    // Merges the per-term epsilon lists into one list of (op, formula) pairs with detunion. Each
    // formula is first normalised into a deduplicated conjunction.
    val combinedEpsilons = asgEpsilons.foldLeft[List[(Op, Expr)]](Nil)({
      case (comb_eps, eps) =>
        detunion(eps.map({
          case (op, eps) => (op, mk_t_f_conjunction(eps.split_conjunction.distinct))}), comb_eps)
    })

    val prem_step_dropmain_list =
      if (leftp) {
        if (phi.varprogexprp)
          //for varprog, no separate Taut premise is needed.
          combinedEpsilons.map({
            case (op, eps) =>
              TLPremise(mkcon(eps, phi.repl_leading_stm_phi(Some(Throw0(op, assignType)), true)),
                        false, false)}) ::: List(TLPremise(mk_t_f_conjunction(List(alpha0, nblveq, fullDelta)), true, false))
        else {
          val (extrely, extguar) = (phi.fullrely,phi.fullguar)
          List(TLPremise({
            alpha0 match {
              case `nextfinalstateformula` =>
                // catch the special case where alpha0 = Snx Laststep, branching on whether nblveq is true in
                // the current state, so that alpha0 has to hold forever
                val deltacase = mkimp(mkcon(nblveq,nextfinalstateformula), mkcon(extguar, mkimp(extrely, mksnx(phi.fma))))
                // foldRight nests the exception cases around the normal case, so the first pair
                // ends up outermost. With pairs (a, e1) and (b, e2) this gives ite(e1, throw a,
                // ite(e2, throw b, deltacase)), where each throw is preceded by Skip.
                combinedEpsilons.foldRight(deltacase)({
                  case ((op, eps), restformula) =>
                    mkite(eps, phi.repl_leading_stm_phi(Some(ProgConstrs.mkcomp(Skip, Throw0(op, assignType))), true), restformula)})
              case _ =>
                // Same normal case as in the no-delta builder, used when alpha0 is not the
                // final-state fallback.
                val deltacase = mkcon(mkimp(mkcon(nblveq,mksnx(mkvarprogexpr(phi.vl,phi.prog))),extguar),
                  mkimp(mkcon(nblveq,extrely),alpha0))
                combinedEpsilons.foldRight(deltacase)({
                  case ((op, eps), restformula) =>
                    mkite(eps, phi.repl_leading_stm_phi(Some(ProgConstrs.mkcomp(Skip, Throw0(op, assignType))), true), restformula)})
            }
          }, true, false))
        }
      }
      else  {
        if (phi.varprogexprp)
          //for varprog, no separate Taut premise is needed.
          List(TLPremise({
            val deltacase = mkcon(alpha0,nblveq)
            // Right varprog case: the same ite nesting around alpha0 and nblveq, all in a single
            // premise.
            combinedEpsilons.foldRight(deltacase)({
              case ((op, eps), restformula) =>
                mkite(eps, phi.repl_leading_stm_phi(Some(ProgConstrs.mkcomp(Skip, Throw0(op, assignType))), true), restformula)})}, true, false))
        else {
          val (extguar, extrely0) = (phi.fullguar,phi.fullrely)
          // Same rely rebuilding as in the no-delta builder, with the same structural assumptions
          // on fullrely and fullguar.
          val extrely = mkcon(extrely0.fma1, mkimp(extguar.fma2.fma1,extrely0.fma2.fma2))
          val combinedepsilons =
            // For each exception, a premise saying its epsilon implies the formula with the
            // leading statement replaced by a throw.
            combinedEpsilons.map({
              case (op, eps) =>
                TLPremise(mkimp(eps, phi.repl_leading_stm_phi(Some(Throw0(op, assignType)), true)), false, false)})
          val prem3 =
            alpha0 match {
              case `nextfinalstateformula` =>
                // special case alpha0 = Snx Laststep
                TLPremise(mkimp(mk_t_f_conjunction(List(nblveq,fullDelta,nextfinalstateformula,phi.guar,extrely)),mksnx(phi.fma)),true,false)
              case _ => TLPremise(mkimp(mk_t_f_conjunction(List(nblveq,fullDelta,mkneg(Laststep),phi.guar,extrely)),alpha0),true,false)
            }
          // Exception premises come first, followed by the two guarantee premises and prem3, each
          // now also assuming fullDelta.
          combinedepsilons :::
          List(TLPremise(mkimp(mk_t_f_conjunction(List(nblveq, fullDelta,mkneg(Laststep))),extguar.fma1), true, true),
            TLPremise(mkimp(mk_t_f_conjunction(List(nblveq, fullDelta,mkneg(Laststep))),extguar.fma2), true, true),
            prem3)
        }
      }
    TlRuleResult(prem_step_dropmain_list,Nil,Nil)
  }

  /**
   * Next state is the last one and carries no exception (LastExc with None negated); used both as
   * fallback and as the match target for alpha0.
   */
  val nextfinalstateformula = Snx(Con(Laststep, Neg(LastExc(None))))

  /************************************************************************
  * Tl-assign-rightfun_r                                                 *
  ************************************************************************/

  def tl_assign_r_test_arg (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, rulearg : Rulearg) : Testresult = {
    // Applicability on the succedent is decided only by tl_assign_pred; the same predicate serves
    // all four test functions.
    RuleGenerator.gen_test_arg_right(tl_assign_pred)(seq, goalinfo, devinfo, rulearg)
  }

  /************************************************************************
  * Tl-assign-left_r                                                     *
  ************************************************************************/

  def tl_assign_l_test_arg (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, rulearg : Rulearg) : Testresult = {
    RuleGenerator.gen_test_arg_left(tl_assign_pred)(seq, goalinfo, devinfo, rulearg)
  }

  /************************************************************************
  * Tl-assign-right_r                                                    *
  ************************************************************************/

  def tl_assign_r_test (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = {
    RuleGenerator.gen_test_right(tl_assign_pred)(seq, goalinfo, devinfo)
  }

  /************************************************************************
  * Tl-assign-left_r                                                     *
  ************************************************************************/

  def tl_assign_l_test (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = {
    RuleGenerator.gen_test_left(tl_assign_pred)(seq, goalinfo, devinfo)
  }

  def tl_assign_r_rule_arg (seq : Seq, goalinfo : Goalinfo, testresult : Testresult, devinfo : Devinfo, rulearg : Rulearg) : Ruleresult = {
    if (GlobalOptions.tlwithdefinedness)
      // The flag selects the builder with definedness and exception premises; false is the side
      // flag for the right-hand formula.
      TLRuleGenerator.gen_tlrule_arg("tl assign right", modify_tl_assign_fun(false), true)(seq, goalinfo, testresult, devinfo, rulearg)
    else
      TLRuleGenerator.gen_tlrule_arg("tl assign right", modify_tl_assign_fun_nodelta(false), true)(seq, goalinfo, testresult, devinfo, rulearg)
  }

  def tl_assign_l_rule_arg (seq : Seq, goalinfo : Goalinfo, testresult : Testresult, devinfo : Devinfo, rulearg : Rulearg) : Ruleresult = {
    if (GlobalOptions.tlwithdefinedness)
      // Same choice for the antecedent; true selects the left-hand premise shapes.
      TLRuleGenerator.gen_tlrule_arg("tl assign left", modify_tl_assign_fun(true), true)(seq, goalinfo, testresult, devinfo, rulearg)
    else
      TLRuleGenerator.gen_tlrule_arg("tl assign left", modify_tl_assign_fun_nodelta(true), true)(seq, goalinfo, testresult, devinfo, rulearg)
  }
  
  def tl_assign_r_rule (seq : Seq, goalinfo : Goalinfo, testresult : Testresult, devinfo : Devinfo) : Ruleresult = {
    // The generic right rule checks tl_assign_pred and then calls the argument-taking rule above.
    RuleGenerator.gen_rule_right("tl assign right", tl_assign_pred, tl_assign_r_rule_arg)(seq, goalinfo, testresult, devinfo)
  }

  /************************************************************************
  * Tl-assign-left_r                                                     *
  ************************************************************************/

  def tl_assign_l_rule (seq : Seq, goalinfo : Goalinfo, testresult : Testresult, devinfo : Devinfo) : Ruleresult = {
    // Left counterpart, delegating to tl_assign_l_rule_arg.
    RuleGenerator.gen_rule_left("tl assign left", tl_assign_pred, tl_assign_l_rule_arg)(seq, goalinfo, testresult, devinfo)
  }

  /************************************************************************
  * Update-tl-assign-right_r                                             *
  ************************************************************************/

  def update_tl_assign_r_rule (tree : Tree, goalinfo : Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] = {
    // No assignment-specific goal info update; the generic update with a step is used.
    TLRuleGenerator.generic_update_fun_with_step(tree, goalinfo, rulerestarg)
  }

  /************************************************************************
  * Update-tl-assign-left_r                                              *
  ************************************************************************/

  def update_tl_assign_l_rule (tree : Tree, goalinfo : Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] = {
    // Identical to the right-side update, since both sides share the generic function.
    TLRuleGenerator.generic_update_fun_with_step(tree, goalinfo, rulerestarg)
  }

}
