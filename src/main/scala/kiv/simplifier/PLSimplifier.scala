/*
 * Simplifies sequents and single formulas with the rewrite, forward and elimination rules held in
 * the system state, and turns the result into a proof step. The simplifier rule starts in
 * pl_simplify_rule, which calls pl_simplify_rule_arg. That method reuses a stored result when one
 * fits, or else calls simplifySequent on the sequent, then passes the used rules to
 * mk_lemma_tree_plus and wraps everything in a Ruleresult. Formulas are simplified through
 * do_simplify_fma, which calls simplify_expr, which calls the structured sequent's
 * simplify_expr_ext. The only shared mutable state is the set of GlobalSimpOpts debug flags, which
 * simplifySequent sets for one run and then clears.
 */
package kiv.simplifier

import scala.language.postfixOps

import kiv.expr.Expr
import kiv.gui.DialogFct
import kiv.heuristic.Lcutinfo
import kiv.kivstate.Devinfo
import kiv.kivstate.Options
import kiv.kivstate.Systeminfo
import kiv.lemmabase.Lemmabase
import kiv.lemmabase.Lemmainfo0
import kiv.proof._
import kiv.rule.{Emptyarg, Refineredtype, Ruleresult, Simplifierrestarg, Simplifierresult}
import kiv.rule.Notestres
import kiv.rule.Oktestres
import kiv.rule.Rulearg
import kiv.rule.Testresult
import kiv.signature.GlobalSig
import kiv.printer.Prettyprint._
import kiv.util.{Primitive, Usererror}

import kiv.util.Basicfuns._
import kiv.proof.TreeConstrs._

trait PLSimplifierSeq { self : Seq =>

  /**
   * Simplifies tau as a succedent formula in the context of this sequent, starting with no
   * already-forwarded formulas. If the sequent yields no structured form, no rewriting happens and
   * no rules are recorded. If simplification fails, the fallback given to orl returns tau
   * unchanged with an empty rule list.
   */
  def simplify_expr_simple(tau: Expr, sysinfo : Systeminfo) : Anystructsimpfmares = {
      val simpstuff = sysinfo.sysdatas.datasimp  /* extract simplification context data-structure from system state */
      val opts = sysinfo.sysoptions

      val fwinfo = Forwardsimpinfo(simpstuff.forwardrules, List())
      val okstrseq = seqToStructseq(false, false)

      okstrseq match {
        case None =>
          Structsimpfmares(if (tau fmap) GlobalSig.true_op else tau, List())
        case Some(strseq) =>
          orl(tau.do_simplify_fma(antp = false, discp = false, dlprogp = false,
            strseq.anteqs, strseq, List(),
            simpstuff, fwinfo, opts),
            Structsimpfmares(tau, List()))
      }

    }

  /**
   * Returns the proof tree, the used rules, the updated goal info, the forwarded formulas and the
   * dropped equations. If anything inside the outer orl fails, the fallback tuple is returned
   * instead: the unchanged sequent as the tree, no used rules, the original goal info, the
   * previously forwarded formulas and no dropped equations.
   */
  def simplifySequent(ginfo : Goalinfo, simpstuff : Datasimpstuff, opts : Options,
                      initialforwardinfo : Forwardsimpinfo,
                    strongp : Boolean, withCC: Boolean) : (Tree, List[Csimprule], Goalinfo, List[Expr], List[Expr]) =
    {
      DialogFct.checkInterrupted();
      orl({
        // A fresh environment is built for every call, seeded with the formulas already forwarded.
        // It collects the printed-rules flag, the used rules, the newly forwarded formulas and the
        // dropped equations that are read out below.
        val simpusedenv = SimpUsedEnv.emptySimpUsedEnv(initialforwardinfo.alreadyforwardedfmas,
          true, simpstuff.selvt, withCC)
        simpstuff.dsimplist.maybe_install_rewrite_functions()
        initialforwardinfo.theforwardrules.maybe_install_forward_functions()
        val simp_res =
          try {
            // The debug flags are global, so the options are copied in for this run only. The
            // finally block resets all twelve flags to false, not to their earlier values, even
            // when simplification throws.
            GlobalSimpOpts.simp_debug_success = opts.opt_simp_debug_success
            GlobalSimpOpts.simp_debug_fail = opts.opt_simp_debug_fail
            GlobalSimpOpts.simp_debug2 = opts.opt_simp_debug2
            GlobalSimpOpts.simp_debuggin = opts.opt_simp_debuggin
            GlobalSimpOpts.simp_debugging = opts.opt_simp_debugging
            GlobalSimpOpts.simp_debuginseq = opts.opt_simp_debuginseq
            GlobalSimpOpts.simp_debug_conds_print = opts.opt_simp_debug_conds_print
            GlobalSimpOpts.simp_debug_conds_rec = opts.opt_simp_debug_conds_rec
            GlobalSimpOpts.simp_debug_conds_failed = opts.opt_simp_debug_conds_failed
            GlobalSimpOpts.simp_debug_fwdconds_print = opts.opt_simp_debug_fwdconds_print
            GlobalSimpOpts.simp_debug_fwdconds_rec = opts.opt_simp_debug_fwdconds_rec
            GlobalSimpOpts.simp_debug_fwdconds_failed = opts.opt_simp_debug_fwdconds_failed

            orl({
              // The goal counts as having an induction hypothesis whenever it carries any
              // induction-hypothesis infos. That flag is passed to the simplifier.
              val ind_hypp = !ginfo.indhypinfos.isEmpty
              val indhyp_li = if (ind_hypp) List(ant.last) else List()
              free
              val okstrseq = simpusedenv.seqToStructseqWithFmainfos(self, ginfo, false, true);
              // With no structured sequent, the environment's current values are returned and the
              // new sequent is None. The first component, rulesprinted, is read as abortedp below.
              val simp_res = okstrseq match {
                case None => Some(simpusedenv.rulesprinted, None,
                  simpusedenv.usedrules, simpusedenv.alreadyforwarded, simpusedenv.dropeqs)
                case Some(newstrseq) =>
                  simpusedenv.simplifyStructseqWithFmainfos(newstrseq, ind_hypp, simpusedenv.simplified)
              }
              simp_res
            },
              print_error_anyfail(lformat("Unexpected failure in simplify-seq with ~A", self)))
          }
          catch {
            // A Usererror becomes a plain failure, so the caller receives the unchanged-sequent
            // fallback instead of an exception.
            case _ : Usererror =>
              fail
          }finally {
            GlobalSimpOpts.simp_debug_success = false
            GlobalSimpOpts.simp_debug_fail = false
            GlobalSimpOpts.simp_debug2 = false
            GlobalSimpOpts.simp_debuggin = false
            GlobalSimpOpts.simp_debugging = false
            GlobalSimpOpts.simp_debuginseq = false
            GlobalSimpOpts.simp_debug_conds_print = false
            GlobalSimpOpts.simp_debug_conds_rec = false
            GlobalSimpOpts.simp_debug_conds_failed = false
            GlobalSimpOpts.simp_debug_fwdconds_print = false
            GlobalSimpOpts.simp_debug_fwdconds_rec = false
            GlobalSimpOpts.simp_debug_fwdconds_failed = false
          }
        // An empty result also fails into that same fallback.
        if (simp_res.isEmpty) fail
        val (abortedp, okres_newstrseq, resused, new_fwdfmas, dropeqs) = simp_res.get
        if (abortedp) show_info(lformat("Warning: Aborted simplifier because too~%~\n                                         many rules were applied. ~2%~\n                                         Perhaps you have a non-terminating loop.~%~\n                                        (The rules are printed on the terminal.)"))
        // A None sequent gives a tree with no premises, so nothing is left to prove. Otherwise the
        // single premise and the goal info both come from converting the result back with
        // toSeqAndGoalinfo.
        val (simp_prem, new_ginfo) =
          okres_newstrseq match {
            case None =>
              (List(), ginfo)
            case Some(res_newstrseq) =>
              val (prem, newginfo) = res_newstrseq.toSeqAndGoalinfo(ginfo, true)
              (List(prem), newginfo)
          }
        // strongp changes only the text attached to the tree node.
        val pl_com = new Text(if (strongp) "strong simplifier" else "simplifier")
        val simptree = mkvtree(self, simp_prem, pl_com)
        (simptree, resused, new_ginfo, new_fwdfmas, dropeqs)
      }, (self, List(), ginfo, initialforwardinfo.alreadyforwardedfmas, List()))}

}

trait PLSimplifierExpr { self : Expr =>

  /**
   * Checks for an interrupt, then delegates to the structured sequent's simplify_expr_ext. It
   * warns when the rule limit stopped the run. It returns the new formula, the used rules and two
   * further lists, which do_simplify_fma discards.
   */
  def simplify_expr(rm_strseq : Structseq, ins_eqs : List[Expr], antp : Boolean, discp : Boolean,
                    dlprogp : Boolean, simpstuff : Datasimpstuff, forwardsimpinfo : Forwardsimpinfo ,opts : Options) :
  (Expr, List[Csimprule], List[Expr], List[Tree]) = {
    DialogFct.checkInterrupted
    val (abortedp, res) = rm_strseq.simplify_expr_ext(self, ins_eqs, antp, discp, dlprogp, simpstuff, forwardsimpinfo, opts)
    if (abortedp) show_info(lformat("Warning: Aborted simplifier because too~%~\n                                   many rules were applied. ~2%~\n                                   Perhaps you have a non-terminating loop.~%~\n                                   (The rules are printed on the terminal.)"))
    res
  }

  /**
   * Appends the newly used rules after the caller's used_fmas. For example, used_fmas [a] and new
   * rules [b, c] give [a, b, c].
   */
  def do_simplify_fma(antp : Boolean, discp : Boolean, dlprogp : Boolean, ins_eqs : List[Expr],
                      rm_strseq : Structseq, used_fmas : List[Csimprule], simpstuff : Datasimpstuff,
                      forwardsimpinfo : Forwardsimpinfo, opts : Options) : Anystructsimpfmares =
  {
    val (newphi, newusedrules, _, _) =
      simplify_expr(rm_strseq, ins_eqs, antp, discp, dlprogp, simpstuff, forwardsimpinfo, opts)
    Structsimpfmares(newphi, used_fmas ::: newusedrules)
  }
}

trait PLSimplifierTree { self : Tree =>

  /**
   * Splits the used rules into local ones, whose lemmas in the base become extra premises, and
   * global ones, which are returned to the caller. It returns the new tree, one goal info per
   * local lemma and the global rules.
   */
  def mk_lemma_tree_plus(all_used_simps : List[Csimprule], rulena : String, base : Lemmabase,
                         sysinfo : Systeminfo) : (Tree, List[Goalinfo], List[Csimprule]) =
    {
      // Duplicates are removed so that a rule used repeatedly adds only one premise.
      val used_simps = all_used_simps.distinct
      val datas = sysinfo.sysdatas
      val cursimplems = datas.datacurrentsimps map (_.seq)
      val curforwlems = datas.datacurrentforwards
      // Non-local elimination rules contribute their lemma, while local ones make the mapping
      // function fail.
      val curelimlems = Primitive.mapremove((er : Elimrule) => if (!er.localp) er.elimlemmainfo.thelemma else fail,
        datas.elimrulelist)
      // Copied lemmas are excluded, so a rule can never match them.
      val the_lems = base.thelemmas.filterNot(_.is_copied_lemma) /* remove copied lemmas */
      // Lemmas are grouped by goal kind so that each rule kind is matched only against its own
      // group.
      val (seqlems, other) = the_lems.partition(_.lemmagoal.seqgoalp)
      val decllems = other.filter(_.lemmagoal.declgoalp)
      val genlems = other.filter(_.lemmagoal.gengoalp)
      val noethlems = other.filter(_.lemmagoal.noethgoalp)
      // Prepending with ::= leaves both lists in reverse order of used_simps. The names, sequents
      // and infos below all come from used_local, so they stay aligned index by index.
      var used_local : List[(Lemmainfo0,Goalinfo)]= List()
      var used_global : List[Csimprule] = List()
      // Every local premise shares this base goal info with fromrule set to 0 and gets a type info
      // for its rule kind.
      val lem_ginfo = Goalinfo.default_goalinfo.setFromrule(0)
      // For sequent-based rules, membership in the matching current global set makes the rule
      // global. Otherwise a base lemma with an equal goal makes it local, and without one it stays
      // global. For example, a Csimpseq whose sequent is not a current simp lemma but equals lemma
      // L's goal becomes a premise tagged Localsimptypeinfo with L's name.
      for (s <- used_simps) s match {
        case _ : Csimpseq | _ : Csimpnamedseq =>
          val sq = s.thecsimpseq
          if (cursimplems.contains(sq)) used_global ::= s
          else seqlems.find(_.lemmagoal.goalseq == sq) match {
            case None => used_global ::= s
            case Some(linfo) =>
              used_local ::= (linfo,lem_ginfo.setGoaltypeinfo(Localsimptypeinfo(linfo.lemmaname)))
          }
        // Feature variants carry the rule's feature into the type info.
        case _ : Csimpseqwithfeature | _ : Csimpnamedseqwithfeature =>
          val sq = s.thecsimpseq
          if (cursimplems.contains(sq)) used_global ::= s
          else seqlems.find(_.lemmagoal.goalseq == sq) match {
            case None => used_global ::= s
            case Some(linfo) =>
              used_local ::= (linfo,lem_ginfo.setGoaltypeinfo(Localsimptypeinfowithfeature(linfo.lemmaname,s.thefeature)))
          }
        case _ : Csimpforward | _ : Csimpnamedforward =>
          val sq = s.thecsimpseq
          if (curforwlems.contains(sq)) used_global ::= s
          else seqlems.find(_.lemmagoal.goalseq == sq) match {
            case None => used_global ::= s
            case Some(linfo) =>
              used_local ::= (linfo,lem_ginfo.setGoaltypeinfo(Localforwardtypeinfo(linfo.lemmaname)))
          }
        case Csimpelim(sq) =>
          if (curelimlems.contains(sq))
            used_global ::= s
          else
            seqlems.find(_.lemmagoal.goalseq == sq) match {
              case None => used_global ::= s
              case Some(linfo) =>
                used_local ::= (linfo, lem_ginfo.setGoaltypeinfo(Localelimtypeinfo(linfo.lemmaname)))
            }
        // A declaration lemma must match both the prefix and the declaration.
        case CsimpDeclaration(pre, dc) =>
          decllems.find(x => x.lemmagoal.goalpre == pre && x.lemmagoal.goaldecl == dc) match {
            case None => used_global ::= s
            case Some(linfo) =>
              used_local ::= (linfo, lem_ginfo.setGoaltypeinfo(Localdeclarationtypeinfo(linfo.lemmaname, pre, dc)))
          }
        case Csimpgen(gn) =>
          genlems.find(_.lemmagoal.goalgen == gn) match {
            case None => used_global ::= s
            case Some(linfo) =>
              used_local ::= (linfo, lem_ginfo.setGoaltypeinfo(Localgentypeinfo(linfo.lemmaname, gn)))
          }
        case Csimplesspred(pr) =>
          noethlems.find(_.lemmagoal.goalnoeth == pr) match {
            case None => used_global ::= s
            case Some(linfo) =>
              used_local ::= (linfo, lem_ginfo.setGoaltypeinfo(Locallessprdtypeinfo(linfo.lemmaname, pr)))
          }
        // Assertions are always kept global.
        case _ : CsimpAssertion => used_global ::= s
      }
      val used_lem_nas = used_local.map(_._1.lemmaname)
      val used_lems = used_local.map(_._1.lemmagoal.goal_to_seq)
      // Cycle detection runs on the local lemma names before they are added as premises.
      base.detect_cycle_fail_some(used_lem_nas, sysinfo);
      // Keeps this tree's conclusion and puts the local lemma sequents before the tree's existing
      // premises.
      val lem_tree = mkvtree(concl_2, used_lems ::: prems, Text(rulena))
      val lem_infos = used_local.map(_._2)
      (lem_tree, lem_infos, used_global)
    }
}

object PLSimplifier {

  /**
   * Both tests always report the rule as applicable.
   */
  def pl_simplify_test_arg (seq : Seq, info : Goalinfo,
                         devinfo : Devinfo, arg : Rulearg) : Testresult = Oktestres

  def pl_simplify_test (seq : Seq, info : Goalinfo, devinfo : Devinfo) : Testresult = Oktestres

  /**
   * arg is not used, so a call with arg gives the same result as one with Emptyarg.
   */
  def pl_simplify_rule_arg (seq : Seq, info : Goalinfo, testres : Testresult,
                        devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    
    val sysinfo = devinfo.devinfosysinfo
    val base = devinfo.devinfobase

    val simpstuff = sysinfo.sysdatas.datasimp;
    val withCC = sysinfo.sysoptions.usecongruenceclosurep
    // strongp is taken from sysstate.cntexp and only labels the resulting tree.
    val strongp = sysinfo.sysstate.cntexp
    // Forward cut formulas come from the goal's "forward" heuristic info, or an empty list when
    // that lookup fails.
    val initialforwardinfo = Forwardsimpinfo(simpstuff.forwardrules,
      orl(info.get_goal_heuristic_info("forward").cutfmalist
        , List()))

    val (tree, resused, new_ginfo, new_fwdfmas, dropeqs) = orl(
      {
        // A result precomputed under "pl-simplify" is reused only when its tree's conclusion
        // equals seq. In every other case, including when no stored info exists, the sequent is
        // simplified anew.
        val lplsimpinfo = info.get_goal_heuristic_info("pl-simplify")
        val xres@(xtree, xused, ginfo, xforwarded, xdropeqs) =
          lplsimpinfo.lplsimpinfo_to_pl_simplify_result
        /* the stored result is only used if it belongs to this sequent */
        if (xtree.concl_2 == seq) {
          xres
        } else
          print_error_anyfail(lformat("Internal error in pl-simplifier. Sequent~%~A~%~\n                                         delivered by local heuristic-info is not the ~\n                                         sequent~%~A~%~\n                                         to simplify, and therefore will be ignored.", xtree.concl_2, seq))
      },
        seq.simplifySequent(info, simpstuff, sysinfo.sysoptions,
          initialforwardinfo, strongp, withCC))

    val (lem_tree, used_lems, globused) = tree.mk_lemma_tree_plus(resused, "simplifier", base, sysinfo)

    // Dropped equations are stored under "dropeqs" in the new goal info as an Lcutinfo.
    val new_ginfo2 = new_ginfo.set_goal_heuristic_info("dropeqs", Lcutinfo(dropeqs))
    Ruleresult("simplifier", lem_tree, Refineredtype, Emptyarg, Simplifierrestarg(used_lems, new_fwdfmas, new_ginfo2), Simplifierresult(globused))
  }

  /**
   * Runs the rule with Emptyarg and reports a Usererror as a failure message prefixed with
   * "Simplifier:".
   */
  def pl_simplify_rule (seq : Seq, info : Goalinfo,
                         testres : Testresult, devinfo : Devinfo) : Ruleresult = {

    try
      pl_simplify_rule_arg(seq, info, testres, devinfo, Emptyarg)
    catch {
      case c : Usererror =>
        print_error_anyfail(lformat("Simplifier: ~A.", c))
    }

  }

  /**
   * Succeeds only if phi simplifies to true in the sequent's context, and then returns the rules
   * used. A sequent with no structured form counts as true with no rules. If simplification fails,
   * phi is kept unchanged, so the test then succeeds only if phi was already true.
   */
  def testSeqImpliesPhi(seq : Seq, phi : Expr, simpstuff : Datasimpstuff, opts : Options,
                        initialforwardinfo : Forwardsimpinfo, dlprogp : Boolean) : Simplifierresult = {
    val okstrseq = seq.seqToStructseq(false, false)
    val sires = orl(
      okstrseq match {
        case None =>
          Structsimpfmares(GlobalSig.true_op, List())
        case Some(strseq) =>
          phi.do_simplify_fma(antp = false, discp = false, dlprogp = dlprogp,
            strseq.anteqs, strseq, List(), simpstuff, initialforwardinfo, opts)
      }
    , Structsimpfmares(phi, List()))
   if (sires.sffma.truep) Simplifierresult(sires.sfusedrules) else fail
  }

  def strong_pl_simplify_test_arg (seq : Seq, info : Goalinfo,
                                devinfo : Devinfo, arg : Rulearg) : Testresult = Oktestres

  /**
   * The strong rule is offered only in counterexample proofs.
   */
  def strong_pl_simplify_test (seq : Seq, info : Goalinfo, devinfo : Devinfo) : Testresult =
    if (devinfo.is_counterexample_proof) Oktestres else Notestres

  /**
   * Both strong entry points run the plain rule. Strong and plain runs differ only through cntexp
   * inside pl_simplify_rule_arg.
   */
  def strong_pl_simplify_rule_arg (seq : Seq, info : Goalinfo, testres : Testresult,
                               devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    pl_simplify_rule(seq, info, testres, devinfo)

  def strong_pl_simplify_rule (seq : Seq, info : Goalinfo,
                                testres : Testresult, devinfo : Devinfo) : Ruleresult =
      pl_simplify_rule (seq, info, testres, devinfo)

}
