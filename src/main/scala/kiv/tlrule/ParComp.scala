/*
 * Implements a proof rule that splits a rely-guarantee box or diamond formula on the right, whose
 * leading statement is an interleaved parallel composition, into premises. gen_par_comp_rule gets
 * an abstraction (pre, rely, guar, inv, run, post) for each of the two branches. The abstraction
 * comes from a matching lemma, from user dialogs, or from an earlier rule argument.
 * gen_rg_prog_prems turns each abstraction into its own side conditions. The rule then adds
 * obligations that tie the branches to the whole formula: each branch's guarantee must imply the
 * other branch's rely, and the relies, guarantees, invariants, postconditions and (for diamonds)
 * run conditions must fit together. Both abstractions are stored in the returned
 * RgParCompLemmaArg, so a replay with that argument skips lemma search and dialogs.
 */
package kiv.tlrule

import kiv.dataasm.MakeStaticSeq._
import kiv.dataasm.PredLogicPOs._
import kiv.expr.{Dprime, ExceptionSpecification, Expr, ExprConstrs, FormulaFct, FormulaPattern, PExpr, Prime, Rgbox0, Rgdia0, Xov}
import kiv.rule.{RgParCompLemmaArg, _}
import kiv.rule.RuleGenerator._
import kiv.printer.Prettyprint._
import kiv.tlrule.CompoundSplit._
import kiv.tl.Decompose.restrict_phi_postfix
import kiv.tlrule.RGInvariant._
import kiv.instantiation.Substlist
import kiv.lemmabase.{Instlemmabase, Lemmainfo0, Speclemmabase}
import kiv.proof.{Fmainfo, Goalinfo, Lemmagoaltypeinfo, Pllemmagoaltypeinfo, Seq, Tree, TreeConstrs}


import kiv.gui.Edit.read_fma_plus
import kiv.gui.OutputFunctions.print_buttonlist_2
import kiv.kivstate.{Devinfo, Systeminfo}

import kiv.prog.{IntPar, PrecSame}
import kiv.proof.Text
import kiv.signature.{Currentsig, GlobalSig}
import kiv.util.{ListFct, Primitive}
import kiv.prog.ProgFct._

import kiv.util.Usererror

object ParComp {
  type RGBoxTuple = (Expr, Expr, Expr, Expr, Expr)
  type RGDiaTuple = (Expr, Expr, Expr, Expr, Expr, Expr)
  /**
   * A premise is a sequent paired with the goal info it starts with.
   */
  type Premise = (Seq, Goalinfo)

  val rule_name = "parallel composition right"

  /**
   * Gives every antecedent formula a default info built with true and every succedent formula one
   * built with false, so the info lists match the sequent's lengths.
   */
  private def gen_ginfo(ant : List[Expr], suc : List[Expr], goalinfo : Goalinfo) : Goalinfo =
    goalinfo.setAntfmainfos(ant map (_ => Fmainfo.default_fmainfo(true)))
      .setSucfmainfos(suc map (_ => Fmainfo.default_fmainfo(false)))
  private def gen_prem(ant : List[Expr], suc : List[Expr], goalinfo : Goalinfo) : Premise =
    (Seq(ant, suc), gen_ginfo(ant, suc, goalinfo))
  private def gen_prem2(seq : Seq, goalinfo : Goalinfo) : Premise =
    (seq, gen_ginfo(seq.ant, seq.suc, goalinfo))

  /**
   * Stability obligation: pred in the primed state, together with all conjuncts of rely, implies
   * pred in the double-primed state, so pred survives a rely step; the sequent is then made static
   * over specvars.
   */
  private def gen_pred_stable_PO(pred : Expr, rely : Expr, specvars : List[Xov]) : Seq =
  {
    val primepred = pred.prime_plfma
    val dprimepred = pred.dprime_plfma
    val ant = List()
    val expr = FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_conjunction(primepred.split_conjunction ++ rely.split_conjunction), dprimepred)
    val seq = Seq(ant, List(expr))
    static_seq_specvars_step(seq, specvars)
  }

  /**
   * Obligation that guar, after primeExpr, implies rely; used to check that one branch's steps are
   * allowed by the other branch's rely.
   */
  private def gen_guar_implies_rely_PO(guar : Expr, rely : Expr, specvars : List[Xov]) : Seq =
  {
    val dprimedguar = primeExpr(guar)
    val ant = List()
    val expr = FormulaFct.mk_t_f_imp(dprimedguar, rely)
    val seq = Seq(ant, List(expr))
    static_seq_specvars_step(seq, specvars)
  }

  /**
   * Obligation that the overall rely implies the conjunction of both branch relies, so every
   * environment step is tolerated by each branch.
   */
  private def gen_rely_PO(rely : Expr, rely1 : Expr, rely2 : Expr, specvars : List[Xov]) : Seq =
  {
    val ant = List()
    val expr = FormulaFct.mk_t_f_imp(rely, FormulaFct.mk_t_f_conjunction(rely1.split_conjunction ++ rely2.split_conjunction))
    val seq = Seq(ant, List(expr))
    static_seq_specvars_step(seq, specvars)
  }

  /**
   * Obligation that a step of either branch (guar1 or guar2) satisfies the overall guarantee.
   */
  private def gen_guar_PO(guar : Expr, guar1 : Expr, guar2 : Expr, specvars : List[Xov]) : Seq =
  {
    val ant = List()
    val expr = FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_dis(guar1, guar2), guar)
    val seq = Seq(ant, List(expr))
    static_seq_specvars_step(seq, specvars)
  }

  /**
   * Unlike the other obligations, this keeps the goal's context: gamma proves the conjunction of
   * all three invariants, alongside delta.
   */
  private def gen_inv_PO(gamma : List[Expr], delta : List[Expr],
                         inv : Expr, inv1 : Expr, inv2 : Expr,
                         specvars : List[Xov]) : Seq =
  {
    val inv_expr = FormulaFct.mk_t_f_conjunction(inv.split_conjunction ++ inv1.split_conjunction ++ inv2.split_conjunction)
    Seq(gamma, inv_expr::delta)
  }

  /**
   * Builds three static premises. If the whole is still running (inv and run hold), one branch
   * runs. If branch 1 has reached post1, branch 2 runs. If branch 2 has reached post2, branch 1
   * runs.
   */
  private def gen_run_prems(inv : Expr, inv1: Expr, inv2: Expr,
                run : Expr, run1 : Expr, run2 : Expr,
                post1 : Expr, post2 : Expr, specvars : List[Xov],
                  goalinfo : Goalinfo) : List[Premise] =
  {
    val inv_expr = FormulaFct.mk_t_f_conjunction(List(inv,inv1,inv2))
    val run1_expr = FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_con(inv_expr, run), FormulaFct.mk_t_f_dis(run1,run2))
    val run2_expr = FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_con(inv_expr, post1), run2)
    val run3_expr = FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_con(inv_expr, post2), run1)

    val static_run1_seq = static_seq_specvars_step(Seq(List(), List(run1_expr)), specvars)
    val static_run2_seq = static_seq_specvars_step(Seq(List(), List(run2_expr)), specvars)
    val static_run3_seq = static_seq_specvars_step(Seq(List(), List(run3_expr)), specvars)

    List(gen_prem2(static_run1_seq, goalinfo),
      gen_prem2(static_run2_seq, goalinfo),
      gen_prem2(static_run3_seq, goalinfo))
  }

  /**
   * Puts new_phi first in the succedent and restricts it through restrict_sucpos_seq. Unprimed
   * predicate-logic parts become true in the antecedent and false in the succedent; every other
   * part goes to restrict_phi_postfix.
   */
  private def gen_post_PO(new_phi : Expr, gamma : List[Expr], delta : List[Expr]) : Seq =
    restrict_sucpos_seq(1, new_phi, Seq(gamma, new_phi::delta), 0,
      (expr : Expr, antp : Boolean) =>
        if (expr.unprimedplfmap) { if (antp) GlobalSig.true_op else GlobalSig.false_op }
        else restrict_phi_postfix(expr, antp))

  /**
   * Strengthens guar: steps preserve inv, and every variable of vl that prog never assigns stays
   * unchanged. Example: vl = [x, y] and prog assigns only x, so y' = y is added.
   */
  private def guarantee(vl : List[Xov], prog : PExpr, guar : Expr, inv : Expr) : Expr =
  {
    val stepunchangedeq = Primitive.detdifference_eq(vl, prog.asgvars).
      map(variable => FormulaPattern.Eq(Prime(variable), variable))

    FormulaFct.mk_t_f_conjunction(List(guar, FormulaFct.mk_t_f_imp(inv, inv.prime_plfma)) ++ stepunchangedeq)
  }

  /**
   * Finds the abstraction for one branch program, either from a lemma or from formulas the user
   * enters.
   */
  private def get_program_abstraction(prog : PExpr, isdia : Boolean,
                                      lemmas : List[(Lemmainfo0, Option[(String, String)])],
                                      seq : Seq, cursig : Currentsig,
                                      goalinfo : Goalinfo, devinfo : Devinfo, sysinfo : Systeminfo) : RgProgramAbstraction =
  {
    //find all valid lemmas
    val filtered_lemmas : List[(String, Option[(String, String)], Seq, Substlist)] =
      // Keeps only sequent lemmas whose succedent is exactly one rely-guarantee formula. A diamond
      // lemma is accepted for both box and diamond goals; a box lemma is accepted only when isdia
      // is false. The lemma's program must match prog, and the match yields the substitution.
      lemmas.filter(_._1.lemmagoal.seqgoalp).flatMap(elem => {
      val (lemma, specinst) = elem
      val prog_opt = lemma.thelemma.suc match {
        case List(Rgdia0(_,_,_,_,_,prog1,_,_)) => Some(prog1)
        case List(Rgbox0(_,_,_,_,prog1,_,_)) if !isdia => Some(prog1)
        case _ => None
      }
      prog_opt match {
        case None => None
        case Some(p) =>
          prog.opt_acmatch_pexpr(p, Map()) match {
            case None => None
            case Some(((varlist,termlist),_)) =>
              Some((lemma.lemmaname, specinst, lemma.thelemma, Substlist(varlist, termlist)))
          }
      }
      })

    val seqvars = seq.free
    // With no usable lemma the user enters each formula. run is asked for only in the diamond
    // case; for a box it is fixed to true.
    if(filtered_lemmas.isEmpty) {
      //ask for explicit abstraction
      val pre = read_fma_plus("Parallel Composition", "Enter pre:", sysinfo, seqvars, cursig, false)
      val rely = read_fma_plus("Parallel Composition", "Enter rely:", sysinfo, seqvars, cursig, false)
      val guar = read_fma_plus("Parallel Composition", "Enter guar:", sysinfo, seqvars, cursig, false)
      val inv = read_fma_plus("Parallel Composition", "Enter inv:", sysinfo, seqvars, cursig, false)
      val run = if(isdia)
        read_fma_plus("Parallel Composition", "Enter run:", sysinfo, seqvars, cursig, false)
      else
        GlobalSig.true_op
      val post = read_fma_plus("Parallel Composition", "Enter post:", sysinfo, seqvars, cursig, false)
      RgProgramAbstractionExplicit(pre, rely, guar, inv, run, post)
    } else {
      //Choose a lemma
      val (lemma_name, specinst, lemma_seq, lemma_substlist) =
        // A single candidate is taken directly; with two or more, the user picks one from a button
        // list.
        if(filtered_lemmas.tail.isEmpty)
          filtered_lemmas.head
        else {
          print_buttonlist_2("Which lemma should be applied?", "The following lemmas are available:",
            filtered_lemmas map (x => (xformat("~A:\n~A", x._1, x._3), x)))
        }
      //complete input
      val substlist = Rewritelemma.complete_substs_and_get_match_lemma_input(lemma_seq.free, List(lemma_substlist), lemma_name, lemma_seq, false,
          seqvars, seq, lemma_seq.free.diff(lemma_substlist.suvarlist), goalinfo, devinfo, "Parallel composition right")
      RgProgramAbstractionLemma(lemma_seq, lemma_name, specinst, substlist)
    }
  }

  private def gen_rg_prog_prems(vl : List[Xov], prog : PExpr,
                                prog_abs : RgProgramAbstraction, isdia : Boolean,
                                cursig : Currentsig, goalinfo : Goalinfo) =
  {
    // Environment steps must also keep the branch invariant: inv in the primed state implies inv
    // in the double-primed state.
    val fullrely =
      FormulaFct.mk_t_f_con(prog_abs.rely, FormulaFct.mk_t_f_imp(prog_abs.inv.prime_plfma, prog_abs.inv.dprime_plfma))
    val fullguar = guarantee(vl, prog, prog_abs.guar, prog_abs.inv)

    val specvars = cursig.xovlist

    // For a lemma abstraction, the premise is the lemma sequent itself, tagged with a lemma goal
    // type (plain, or with its specification and instance names) so it can be closed by that
    // lemma. For an explicit abstraction, the premise is pre proving the branch's own box or
    // diamond.
    val rgprem = prog_abs match {
      case RgProgramAbstractionLemma(lemma, name, specinst, subst) => {
        val goaltypeinfo = specinst match {
          case None => Lemmagoaltypeinfo(name)
          case Some((specname, instname)) => Pllemmagoaltypeinfo(lemma, subst, specname, instname, name)
        }
        (lemma, Goalinfo.default_goalinfo.setGoaltypeinfo(goaltypeinfo))
      }
      case RgProgramAbstractionExplicit(pre, rely, guar, inv, run, post) => {
        val newphi = if(isdia) {
          Rgdia0(vl, prog_abs.rely, prog_abs.guar, prog_abs.inv, prog_abs.run, prog, prog_abs.post, prog_abs.exceptions)
        } else {
          Rgbox0(vl, prog_abs.rely, prog_abs.guar, prog_abs.inv, prog, prog_abs.post, prog_abs.exceptions)
        }
        gen_prem(List(prog_abs.pre), List(newphi), goalinfo)
      }
    }

    // Order: rely reflexive, rely transitive (given inv), pre stable, post stable, then the
    // branch's own correctness premise.
    val prems = List(
    gen_prem2(predicateReflexivePO(prog_abs.rely, List(prog_abs.inv), specvars), goalinfo),
    gen_prem2(predicateTransitivePO(prog_abs.rely, List(prog_abs.inv), specvars), goalinfo),
    gen_prem2(gen_pred_stable_PO(prog_abs.pre, fullrely, specvars), goalinfo),
    gen_prem2(gen_pred_stable_PO(prog_abs.post, fullrely, specvars), goalinfo),
    rgprem)

    (fullrely, fullguar, prems)
  }

  /**
   * Accepts only box or diamond formulas whose leading statement passes intparp with true and
   * PrecSame.
   */
  private def par_comp_pred(phi : Expr, devinfo: Devinfo) : Boolean = phi match {
    case Rgbox0(_,_,_,_,prog,_,_) =>  phi.leading_stm_tlphi.intparp(true,PrecSame)
    case Rgdia0(_,_,_,_,_,prog,_,_) =>  phi.leading_stm_tlphi.intparp(true, PrecSame)
    case _ => false
  }

  private def gen_par_comp_rule(seq0 : Seq, goalinfo : Goalinfo, testresult : Testresult,
                                devinfo: Devinfo, rulearg : Rulearg) : Ruleresult =
  {

    // Without a position argument, the rule works on the first succedent formula.
    val fmapos = rulearg match{
      case Fmaposarg(f) => f
      case RgParCompLemmaArg(fpos, _, _) => fpos
      case _ => Fmapos(Rightloc, 1)
    }
    // Rotates the chosen formula to the front of the succedent, so the pattern below binds it to
    // phi and the rest to delta.
    val seq = ListFct.rotate_rule(List(fmapos), seq0).prem(1)
    val gamma = seq.ant
    val phi::delta = seq.suc

    // For each variable returned by unchangedEnv(gamma), the environment leaves its primed value
    // unchanged (x'' = x'); these equations extend the rely below.
    val unch_vars_expr = unchangedEnv(gamma).map(variable => FormulaPattern.Eq(Dprime(variable), Prime(variable)))
    val unitinfo = devinfo.get_unitinfo
    val sysinfo = unitinfo.unitinfosysinfo
    val cursig = unitinfo.unitinfocursig
    val specvars = cursig.xovlist

    //collect lemmas
    val lemmas = devinfo.devinfobase.thelemmas.map((_, None.asInstanceOf[Option[(String, String)]])) ++
      devinfo.rspb.flatMap((x : Speclemmabase) => x.speclbbases.flatMap((y : Instlemmabase) =>
        y.instlbbase.thelemmas.map((_, Some(x.speclbname, y.instlbname)))))

    //check correct phi
    if (!phi.rgboxp && !phi.rgdiap)
      // Only rely-guarantee boxes and diamonds can be decomposed; anything else is a user error.
      throw Usererror(lformat("Unsupported formula ~A in 'gen_par_comp_rule'", phi))

    val vl = phi.vl
    val prog = phi.prog
    val ext_fullrely = FormulaFct.mk_t_f_conjunction(phi.fullrely.split_conjunction ++ unch_vars_expr)
    val fullguar = guarantee(vl, prog, phi.guar, phi.inv)
    // After flattening the sequential composition, the head must be the parallel statement; progs
    // is whatever runs after it in sequence.
    val IntPar(_, prog1, _, prog2, _, _) :: progs = prog.flatten_comp

    val (prog_abs1, prog_abs2) =
      rulearg match {
        // On replay, the stored abstractions are reused, so no lemma search or dialog happens.
        case RgParCompLemmaArg(fpos, info1, info2) => (info1, info2)
        case _ =>
          (get_program_abstraction(prog1, phi.rgdiap, lemmas, seq, cursig, goalinfo, devinfo, sysinfo),
            get_program_abstraction(prog2, phi.rgdiap, lemmas, seq, cursig, goalinfo, devinfo, sysinfo))
      }

    val (fullrely1, fullguar1, prog1_prems) = gen_rg_prog_prems(vl, prog1, prog_abs1, phi.rgdiap, cursig, goalinfo)
    val (fullrely2, fullguar2, prog2_prems) = gen_rg_prog_prems(vl, prog2, prog_abs2, phi.rgdiap, cursig, goalinfo)

    // Once both posts hold, either phi's formula must follow directly, or, if statements remain,
    // the box or diamond over the remaining sequence must hold with default exceptions.
    val new_phi = if(progs.isEmpty) FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_con(prog_abs1.post, prog_abs2.post), phi.fma)
      else FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_con(prog_abs1.post, prog_abs2.post), if(phi.rgdiap)
        ExprConstrs.mkrgdia(vl, phi.rely, phi.guar, phi.inv, phi.run, mk_comp(progs), phi.fma, ExceptionSpecification.default_dia)
      else
        ExprConstrs.mkrgbox(vl, phi.rely, phi.guar, phi.inv, mk_comp(progs), phi.fma, ExceptionSpecification.default_box))

    val post_prem = gen_prem2(gen_post_PO(new_phi, gamma, delta), goalinfo)
    // Run obligations exist only for diamonds, since only they carry run conditions.
    val run_prems = if(phi.rgdiap){
      gen_run_prems(phi.inv,prog_abs1.inv,prog_abs2.inv,
        phi.run, prog_abs1.run, prog_abs2.run,
        prog_abs1.post, prog_abs2.post, specvars, goalinfo)
    } else
      List()
      // Compatibility premises in order: guar1 within rely2, guar2 within rely1, both
      // preconditions from gamma, overall rely splits into both relies, each guarantee with its
      // invariant kept yields the full guarantee, invariants established from gamma, and the
      // postcondition premise.
      val rgdia_prems = List(
      gen_prem2(gen_guar_implies_rely_PO(fullguar1, fullrely2, specvars), goalinfo),
      gen_prem2(gen_guar_implies_rely_PO(fullguar2, fullrely1, specvars), goalinfo),
      gen_prem(gamma, FormulaFct.mk_t_f_conjunction(prog_abs1.pre.split_conjunction ++ prog_abs2.pre.split_conjunction)::delta, goalinfo),
      gen_prem2(gen_rely_PO(ext_fullrely, fullrely1, fullrely2, specvars), goalinfo),
      gen_prem2(gen_guar_PO(fullguar, FormulaFct.mk_t_f_conjunction( fullguar1::prog_abs1.inv.split_conjunction ++ prog_abs1.inv.prime_plfma.split_conjunction),
        FormulaFct.mk_t_f_conjunction( fullguar2::prog_abs2.inv.split_conjunction ++ prog_abs2.inv.prime_plfma.split_conjunction), specvars), goalinfo),
      gen_prem2(gen_inv_PO(gamma, delta,
        phi.inv, prog_abs1.inv, prog_abs2.inv, specvars), goalinfo),
      post_prem)

    // Collects all premises: branch 1's five, branch 2's five, the compatibility premises, then
    // the run premises.
    val allprems = prog1_prems ++ prog2_prems ++ rgdia_prems ++ run_prems
    // lemma premises come first
    val (lemmaprems, otherprems) = allprems.partition({case (_, ginfo) =>
      // Premises tagged as lemma goals are placed first; partition keeps the relative order within
      // each group.
      ginfo.goaltypeinfo.isInstanceOf[Lemmagoaltypeinfo] || ginfo.goaltypeinfo.isInstanceOf[Pllemmagoaltypeinfo]
    })
    val rule_prems = lemmaprems ++ otherprems

    // distinct drops duplicate premises, such as identical obligations produced by both branches.
    val (prems, ginfos0) = rule_prems.distinct.unzip
    // Numbers the remaining premises from 1 in their final order.
    val ginfos = ginfos0.zipWithIndex.map { case (ginfo, index) => ginfo.setFromrule(index+1) }
    // Builds the refinement tree. The rule argument stores the formula position and both
    // abstractions for replay; the per-premise goal infos go in the rest argument.
    Ruleresult(rule_name, TreeConstrs.mkvtree(seq, prems, Text(rule_name)),
      Refineredtype,
      RgParCompLemmaArg(fmapos, prog_abs1, prog_abs2),
      Newinfosrestarg(ginfos),
      testresult)
  }

  /**
   * Applicability test over the succedent, using par_comp_pred.
   */
  def par_comp_r_test(seq : Seq, goalinfo : Goalinfo, devinfo: Devinfo) : Testresult =
    gen_test_right(par_comp_pred)(seq, goalinfo, devinfo)

  /**
   * Same test, for an explicitly given rule argument.
   */
  def par_comp_r_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo: Devinfo, rulearg : Rulearg) : Testresult =
    gen_test_arg_right(par_comp_pred)(seq, goalinfo, devinfo, rulearg)

  def par_comp_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testresult : Testresult,
                      devinfo: Devinfo, rulearg : Rulearg) : Ruleresult =
    gen_par_comp_rule(seq, goalinfo, testresult, devinfo, rulearg)

  def par_comp_r_rule(seq : Seq, goalinfo : Goalinfo, testresult : Testresult,
                      devinfo: Devinfo) : Ruleresult =
    // Lets gen_rule_right pick the succedent formula and pass it to the argument-taking rule.
    gen_rule_right(rule_name, par_comp_pred, par_comp_r_rule_arg)(seq, goalinfo, testresult, devinfo)

  def update_par_comp_rule(tree : Tree, goalinfo : Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] =
    // Returns the premise goal infos computed when the rule was applied.
    rulerestarg.newrainfos
}
