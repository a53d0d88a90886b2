/*
 * Applies a lemma whose single succedent is a program formula about a procedure call to a goal
 * program formula in the succedent that starts with a call of the same procedure. checkArguments
 * only tests that the lemma exists, is not cyclic, and matches the call's procedure and
 * termination kind. apply matches the two formulas, completes the instantiation, renames the lemma
 * apart from the goal and rewrites the postcondition. It then builds seven premises: the lemma,
 * its precondition, an argument-delta obligation, three rely/guarantee obligations and the
 * continued goal. The resulting tree and lemma bookkeeping are returned in the Ruleresult.
 */
package kiv.rule

import kiv.util._

import kiv.proof._
import kiv.proof.TreeConstrs.{mkseq, mkvtree}
import kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import kiv.rewrite.Simpllist.null_acilist
import kiv.prog._
import kiv.dataasm._
import kiv.expr._
import kiv.expr.FormulaFct.{mk_conjunction, mk_t_f_con, mk_t_f_conjunction, mk_t_f_dis, mk_t_f_imp}
import kiv.expr.FormulaPattern.{Eq, Equ, Imp, Progfma}
import kiv.signature._
import kiv.instantiation._
import kiv.kivstate._

import Variables.get_new_static_vars_if_needed

import scala.collection.mutable.HashSet

import Basicfuns.{fail, orl}
import ListFct.{mapremove2, subset_eq}
import Primitive.{detdifference_eq, fsts, set_equal_eq, snds, subsetp_eq}

import PredLogicPOs._

import UpdateFunctions.update_apply_program_lemma

/* Applies a program lemma to the leading call of a program formula in the succedent. */
object ApplyGivenProgramLemmaRule extends Rule ("apply program lemma", Set(Maingoaltype)) {

  /**
   * The rule is never offered by the automatic check; it only applies through an explicit
   * Rewritearg.
   */
  override def check(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo): Testresult = Notestres

  /**
   * Accepts only a Rewritearg with exactly one path; any failed lookup or mismatch yields
   * Notestres.
   */
  override def checkArguments(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, args: Rulearg): Testresult = args match {

    case Rewritearg(optspecinst, lemmaname, _, _, _, (List(path), _)) => {
      val sysinfo = devinfo.devinfosysinfo
      val base =
        if (optspecinst.isEmpty) {
          val base0 = devinfo.devinfobase
          // A lemma from the local base is refused if using it would make the current proof
          // cyclic.
          if (base0.lemmas_cyclic_for_current_proofp(List(lemmaname), devinfo.devinfosysinfo.proofname))
            return Notestres
          else base0
        }
        else {
          val spbases = sysinfo.sysdatas.speclemmabases
          orl(spbases.get_speclemmabase(optspecinst.get._1,optspecinst.get._2), return Notestres)
        }
      val lemma = orl(base.theseqlemmas.get_lemma(lemmaname).thelemma, return Notestres)

      // The path must denote exactly one expression; leading_seq_stm_phi extracts the first
      // statement of its program.
      val List((cprogfma, _)) = seq.find_expr_to_path(path)._1

      val ccall = cprogfma.leading_seq_stm_phi

      // match
      val nonadjpprogfma = lemma.suc match {
        // The lemma must have exactly one succedent formula, read without its leading annotations.
        case fma :: Nil => fma.remove_leadingannotations
        case _ => return Notestres
      }

      val pcall = nonadjpprogfma match {
        case Progfma(pcall: Call, _, _) => pcall
        case _ => return Notestres
      }

      //Program must start with the same call
      (ccall, pcall) match {
        case (_: Call, _: Call) if ccall.proc.procsym == pcall.proc.procsym =>
          // A diamond lemma cannot serve a non-diamond goal whose call is nondeterministic; every
          // other same-procedure pairing is accepted.
          if (nonadjpprogfma.diap && !ccall.proc.determp && !cprogfma.diap) Notestres else Oktestres
        case _ => Notestres
      }
    }

    case _ => Notestres
  }


  override def update(tree: Tree, goalinfo: Goalinfo,  restargs: Rulerestarg) =
    update_apply_program_lemma(tree,goalinfo,restargs)

  /**
   * Interactive application always fails; the rule is used only through noninteractiveApply.
   */
  override def interactiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = fail

  /**
   * Collects each free variable bound by a top-level conjunct x = t or t = x whose term uses only
   * bound variables, then tests set equality with free. Example: post x = a + 1 ∧ y = b with free
   * [x, y] and bound [a, b] gives true; x > a gives false.
   */
  private def hasFunctionalDependency(post : Expr, free : List[Xov], bound : List[Xov]) : Boolean = {
    val determined = post.split_conjunction.collect {
      case Equ(x: Xov, t) if (free contains x) && subset_eq(t.free,bound) => x
      case Equ(t, x: Xov) if (free contains x) && subset_eq(t.free,bound) => x
    }

    set_equal_eq(determined, free)
  }

  /**
   * Returns the Ruleresult and drops the functional-dependency flag that apply also yields.
   */
  override def noninteractiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg : Rulearg) = {
    apply(seq, goalinfo, testres, devinfo, arg, true)._1
  }

  /**
   * Any argument other than a single-path Rewritearg throws Brancherror.
   */
  def apply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg : Rulearg, interactive: Boolean) = arg match {
    case Rewritearg(optspecinst, lemmaname, _, old_inst, rotp, pathsplus@(List(path), _)) => {
    val old_subst = old_inst.to_substlist

    val sysinfo = devinfo.devinfosysinfo
    val simpstuff = sysinfo.sysdatas.datasimp
    val acilist = simpstuff.dsimplist.acilist

    val base = if (optspecinst.isEmpty) devinfo.devinfobase
               else {
                 val spbases = sysinfo.sysdatas.speclemmabases
                 spbases.get_speclemmabase(optspecinst.get._1,optspecinst.get._2)
               }
    val nonadjlemma_withannotations = base.theseqlemmas.get_lemma(lemmaname).thelemma
    val Seq(nonadjlemmaant, List(nonadjlemmasuc)) = nonadjlemma_withannotations
    val nonadjlemma = Seq(nonadjlemmaant,List(nonadjlemmasuc.remove_leadingannotations))
    val nonadjlemma_fvars = nonadjlemma.free

    // The path must have the form [1, 0, i]; i selects the succedent formula to rewrite, and any
    // other shape raises a match error.
    val List(1,0,fmapos) = path

    val origfma = seq.suc(fmapos)
    val List(nonadjpprogfma) = nonadjlemma.suc
    val cprogfma = origfma.split_leadingstm
    val ccall = cprogfma.prog
    val capl = ccall.apl
    val cpost = cprogfma.fma

    val nonadjpcall = nonadjpprogfma.prog
    val nonadjpapl = nonadjpcall.apl
    val nonadjpostfma = nonadjpprogfma.fma

    // For rely/guarantee formulas, the full guarantee is strengthened with v' = v for each
    // variable in the formula's variable list that is not a var or out parameter; otherwise all
    // four parts are true.
    val (nonadjprely, nonadjpguar_weak, nonadjpguar_full, nonadjpinv) =
       if (nonadjpprogfma.RGFmap)
         {
           // variables not assigned by the call stay unchanged
           val nonadjapl = nonadjpprogfma.prog.apl
           val nonadjunchangedvars = detdifference_eq(nonadjpprogfma.vl,
                nonadjapl.avarparams.map(_.top_fctvar) ++
                nonadjapl.aoutparams.map(_.top_fctvar))

           val nonadjeqs = for (v <- nonadjunchangedvars) yield Eq(Prime(v), v)
           (nonadjpprogfma.rely, nonadjpprogfma.guar, mk_t_f_conjunction(nonadjpprogfma.fullguar :: nonadjeqs),
             nonadjpprogfma.inv)

         } else (GlobalSig.true_op, GlobalSig.true_op, GlobalSig.true_op, GlobalSig.true_op)


    // The goal's leading call and the lemma's call must name the same procedure.
    if (!(ccall.proc.procsym == nonadjpcall.proc.procsym)) fail

    val cparams = capl.avalueparams
    val crefs = capl.avarxovs
    val couts = capl.aoutxovs
    val casgs = crefs ++ couts
    val nonadjpparams = nonadjpapl.avalueparams
    val nonadjprefs = nonadjpapl.avarxovs
    val nonadjpouts = nonadjpapl.aoutxovs
    val nonadjpasgs = nonadjprefs ++ nonadjpouts

    /* match the lemma's program formula against the goal's */
    val (nonadjsuvarlist0, nonadjsutermlist0) =
      // The first component of the match result is the pair of lemma variables and the goal terms
      // assigned to them.
      cprogfma.acmatch_progfma_old(nonadjpprogfma, null_acilist, false)._1

    // reuse old instantiations of free lemma variables that are not matched
    val nonadjreuse = mapremove2((x: Xov, t: Expr) =>
      if (nonadjsuvarlist0.contains(x) || !nonadjlemma_fvars.contains(x)) fail else (x,t),
      old_subst.suvarlist, old_subst.sutermlist)

    // Old instantiations are kept only for free lemma variables that the match did not bind.
    val nonadjsuvarlist = nonadjsuvarlist0 ++ fsts(nonadjreuse)
    val nonadjsutermlist = nonadjsutermlist0 ++ snds(nonadjreuse)
    val nonadjrestvars = detdifference_eq(nonadjlemma_fvars, nonadjsuvarlist)
    // eq_vars makes only the first antecedent equation per variable count, so a variable is never
    // bound twice.
    var eq_vars = new HashSet[Xov]()
    val nonadjtriv_ant_inst =
      //collect all top-level var = term in eqs, or term = var formulas, where term is instantiated.
      nonadjlemma.ant.collect {
        case Equ(x: Xov, term) if nonadjrestvars.contains(x) && !eq_vars.contains(x) &&
                                  subsetp_eq(term.free, nonadjsuvarlist) =>
          eq_vars += x ; (x,term)
        case Equ(term, x: Xov) if nonadjrestvars.contains(x) && !eq_vars.contains(x) &&
                                  subsetp_eq(term.free, nonadjsuvarlist) =>
          eq_vars += x ; (x,term)
      }

    val (nonadjxs,nonadjys) = nonadjtriv_ant_inst.unzip
    val allvars = nonadjsuvarlist ++ nonadjxs
    // Terms taken from antecedent equations are instantiated with the matched substitution before
    // joining the instantiation list.
    val allterms = nonadjsutermlist ++ nonadjys.map(_.subst(nonadjsuvarlist, nonadjsutermlist, false, false))
    val nonadjinst_and_triv = Instlist(allvars.zip(allterms).toMap, old_inst.tysubst)
    val nonadjrestvars_no_triv = detdifference_eq(nonadjrestvars, nonadjxs)

    // Interactively the user completes the remaining variables; non-interactively the rule fails
    // unless every free lemma variable is already instantiated.
    val nonadjtheta =
      if (interactive)
        Rewritelemma.complete_insts_and_get_match_lemma_input(nonadjlemma_fvars, List(nonadjinst_and_triv),
        lemmaname, nonadjlemma, rotp, seq.free, seq, nonadjrestvars_no_triv,
        goalinfo, devinfo, "Apply program lemma")
      else if (nonadjrestvars_no_triv.isEmpty) nonadjinst_and_triv
      else fail

    // rename the lemma apart from the goal
    val toren = nonadjlemma.vars
    val seqvars = seq.vars
    // Fresh names keep lemma variables from clashing with the sequent's variables; the
    // instantiation domain is renamed the same way.
    val rens = DefNewSig.new_xov_list(toren, seqvars, seq.allvars, true)
    val adjlemma = nonadjlemma.replace_seq(toren, rens, true)
    val adjsubst = nonadjtheta.subst.map(vter => (vter._1.repl_xov(toren, rens), vter._2))
    val adjtheta = Instlist(adjsubst, old_inst.tysubst)

    val adjlemma_fvars = adjlemma.free

    val List(adjpprogfma) = adjlemma.suc
    val adjpcall = adjpprogfma.prog
    val adjpapl = adjpcall.apl
    val adjppostfma = adjpprogfma.fma

    val (adjprely, adjpguar_weak, adjpguar_full, adjpinv) =
       if (adjpprogfma.RGFmap)
         {
           // variables not assigned by the call stay unchanged
           val adjapl = adjpprogfma.prog.apl
           val adjunchangedvars = detdifference_eq(adjpprogfma.vl,
   		        adjapl.avarparams.map(_.top_fctvar) ++
		        adjapl.aoutparams.map(_.top_fctvar))

           val adjeqs = for (v <- adjunchangedvars) yield Eq(Prime(v), v)
           (adjpprogfma.rely, adjpprogfma.guar, mk_t_f_conjunction(adjpprogfma.fullguar :: adjeqs),
             adjpprogfma.inv)

         } else (GlobalSig.true_op, GlobalSig.true_op, GlobalSig.true_op, GlobalSig.true_op)

    val adjpparams = adjpapl.avalueparams
    val adjprefs = adjpapl.avarxovs
    val adjpouts = adjpapl.aoutxovs
    val adjpasgs = adjprefs ++ adjpouts

    val adjforbs = adjlemma.vars ++ seqvars
    // Free lemma variables that the call does not assign receive fresh static copies, so their
    // post-state values are kept apart from the goal's.
    val adjcritvars = detdifference_eq(adjlemma_fvars, adjpasgs)

    var pats = seqvars
    val adjnewvars = get_new_static_vars_if_needed(adjcritvars, pats, adjforbs, devinfo)
    pats = adjnewvars ::: pats

    // Both sides zip position by position: lemma var and out parameters map to the goal call's var
    // and out arguments, which line up because both calls name one procedure.
    val adjtheta_ppost = (adjcritvars ++ adjpasgs).zip(adjnewvars ++ casgs)

    val (adjpguar_ant, adjpguar_suc) = if (adjpprogfma.RGFmap) {
      // The weak guarantee must not mention double-primed variables.
      assert(adjpguar_weak.dprimedvars.isEmpty, adjpguar_weak.dprimedvars)

      val adjallVars = adjpguar_weak.allvars
      val adjnewStaticUnprimed = get_new_static_vars_if_needed(adjallVars, pats, adjforbs++adjnewvars, devinfo)
      pats = adjnewStaticUnprimed ::: pats
      val adjnewStaticPrimed =
        get_new_static_vars_if_needed(adjallVars, pats, adjforbs++adjnewvars++adjnewStaticUnprimed, devinfo)
      val adjmappingUnprimed = adjallVars.zip(adjnewStaticUnprimed)

      // primed variables that are renamed in the postcondition keep that renaming
      val adjpreMappingPrimed = adjallVars.map(Prime(_)).zip(adjnewStaticPrimed)
      // A primed guarantee variable whose unprimed version is renamed in the postcondition takes
      // that name instead of a fresh copy.
      val adjmappingPrimed = adjpreMappingPrimed map { m =>
        val adjmappedOpt = adjtheta_ppost find (_._1 == m._1.vari)
        if (adjmappedOpt.isDefined) {
          val (v, v0) = adjmappedOpt.get
          (Prime(v), v0)
        } else m
      }

      val adjpguar_post = adjpguar_weak.mapping_apply_expr(adjmappingUnprimed ++ adjmappingPrimed)
      // Pairwise equations tie each primed-side replacement to its fresh unprimed copy; they are
      // assumed in the second premise, while the renamed guarantee strengthens the postcondition.
      val adjeqs = Exprfuns.mk_con_equation(adjmappingPrimed.map(_._2), adjmappingUnprimed.map(_._2))

      (adjeqs, adjpguar_post)
    } else (GlobalSig.true_op, GlobalSig.true_op)

    // The lemma postcondition and invariant are renamed into goal variables and, with the
    // guarantee, become a hypothesis for the goal's postcondition.
    val adjnew_ppost = mk_t_f_con(adjppostfma, adjpinv).replace(adjcritvars ++ adjpasgs, adjnewvars ++ casgs, true)
    val adjnew_cpost = Imp(mk_t_f_con(adjnew_ppost, adjpguar_suc), cpost)

     /* Collect exception specification. */
    val adjnew_exceptions = adjpprogfma.exceptions map (_.replace(adjcritvars ++ adjpasgs, adjnewvars ++ casgs, true))

    // Combines the renamed lemma exception specification with the goal's to produce the exceptions
    // the rewritten formula must still handle.
    val exceptionsExecute = new ExceptionsContractExecute(adjnew_exceptions, cprogfma.exceptions)

    val adjimp_exceptions = exceptionsExecute.exceptionSpecsExecute

    // the lemma guarantees termination where the goal needs it
    val adjterminationOk = cprogfma.boxp || adjpprogfma.sdiap ||
      adjpprogfma.diap && adjpcall.determp  ||
      adjpprogfma.diap && cprogfma.diap ||
      adjpprogfma.rgdiap

    /* A terminating lemma that has only the default exceptions */
    val noexceptions = (if (adjpprogfma.sdiap || (adjpprogfma.diap && adjpcall.determp))
      (adjpprogfma.exceptions == ExceptionSpecification.default_dia)
    else false)

    // The lemma postcondition must fix each assigned variable through equations over its other
    // free variables.
    val adjfunctionalDependency = hasFunctionalDependency(adjppostfma, adjpasgs, detdifference_eq(adjlemma_fvars, adjpasgs))

    // The program can be dropped when termination is covered, the postcondition fixes all outputs,
    // and exceptions are only the defaults.
    val adjppost_sufficient = adjterminationOk && adjfunctionalDependency &&
      (noexceptions || (cprogfma.boxp && cprogfma.exceptions == ExceptionSpecification.default_box))

    // Example: a sufficient lemma turns ⟨call⟩ post into a universal quantification over the
    // assigned variables; otherwise the goal's call stays inside a box, diamond or strong diamond
    // chosen from the two modalities and determinism.
    val adjnew_cprogfma =
      if (adjppost_sufficient) All(ccall.asgv, adjnew_cpost)
      else if (cprogfma.boxp || adjpprogfma.rgdiap ||
              ( ccall.determp && (adjpprogfma.diap || adjpprogfma.sdiap) ||
                cprogfma.sdiap && adjpprogfma.sdiap))
          Boxe(ccall, adjnew_cpost, adjimp_exceptions)
      else if (adjpprogfma.diap && cprogfma.diap)  All(ccall.asgv, adjnew_cpost)
      else if (cprogfma.diap) Diae(ccall, adjnew_cpost, adjimp_exceptions)
      else Sdiae(ccall,adjnew_cpost,adjimp_exceptions)


    val adjdelta = if (adjppost_sufficient) {
      mk_t_f_conjunction(capl.allparamsAsExprs map (_.delta))
    } else GlobalSig.true_op

    /* lemma precondition */
    val (adjpl_lemma, adjtl_lemma) = adjlemma.ant.partition (_.plfmap)
    // Lemma invariant and predicate-logic antecedent formulas are instantiated and conjoined to
    // form the precondition.
    val adjpl_precond = mk_conjunction(Inst.inst_exprlist(List(adjpinv)++adjpl_lemma, adjtheta.subst, adjtheta.tysubst, false, false))

    // Each free flexible lemma variable adds an environment assumption that its double-primed and
    // primed values always agree.
    val adjflexvars = adjlemma.free.filter(_.flexiblep)
    val adjenvironment =
    for (x <- adjflexvars)
    yield Alw(Eq(Dprime(x), Prime(x)))

    val adjtl_precond = mk_t_f_imp(mk_t_f_conjunction(adjenvironment),mk_t_f_conjunction(adjtl_lemma))


    // First derived premise: the goal formula replaced by the lemma precondition.
    val (adjpremise1, usedrules1,_) = seq.replace_expr_at_path(origfma, mk_t_f_con(adjpl_precond, adjtl_precond), path, acilist)

    val call_args_delta = mk_t_f_conjunction(capl.allparamsAsExprs.map(_.delta))

    // Only lemma argument deltas whose exception conditions are all false under the combined
    // exception specification count as established.
    val adjlemma_args_deltaEps = adjpapl.allparamsAsExprs map (_.deltaEpsilon)
    val adjlemma_args_established_deltaEps =
      adjlemma_args_deltaEps filter { case (delta, epsilon) => epsilon forall {
        case (op, phi) => exceptionsExecute.matchingExceptionConditionPhi(op).falsep } }
    val adjlemma_args_established_deltas =
      fsts(adjlemma_args_established_deltaEps)
    val subst_adjlemma_args_delta =
      mk_t_f_conjunction(
        Inst.inst_exprlist(adjlemma_args_established_deltas,
          adjtheta.subst, adjtheta.tysubst, false, false))
    val args_delta_imp = mk_t_f_imp(subst_adjlemma_args_delta, call_args_delta)
    // The delta obligation replaces the goal formula by the disjunction of (instantiated lemma
    // deltas imply goal argument deltas) with the goal formula itself.
    val (delta_premise, usedrules_delta_premise, _) =
      seq.replace_expr_at_path(origfma,mk_t_f_dis(args_delta_imp, origfma), path, acilist)

    val adjexprs = for (x <- adjcritvars) yield x.inst_xov(adjtheta.subst, adjtheta.tysubst)

    // The continued goal uses the rewritten program formula in place of the original.
    val (Seq(adjnew_ant,adjnew_suc_fl1),usedrules2,adjinprog2) = seq.replace_expr_at_path(origfma,adjnew_cprogfma,path,acilist)

    // Its antecedent adds the precondition, the argument deltas, equations pinning the fresh
    // copies to the instantiated values, and the guarantee equations.
    val adjpremise2 = mkseq(
      mk_conjunction(List(mk_t_f_con(adjpl_precond, call_args_delta),
        Exprfuns.mk_con_equation(adjnewvars, adjexprs), adjpguar_ant)) :: adjnew_ant,
      adjnew_suc_fl1)
    
    // For rely/guarantee lemmas the rely must be reflexive and the full guarantee reflexive and
    // transitive over the current unit's variables; otherwise these premises are the trivial
    // sequent true.
    val (adjpremRelyRefl, adjpremGuarRefl, adjpremGuarTrans) = if (adjpprogfma.RGFmap){
      assert(adjprely.unprimedvars.isEmpty, adjprely.unprimedvars)
      assert(adjpguar_full.dprimedvars.isEmpty, adjpguar_full.dprimedvars)

      val specVars = devinfo.get_unitinfo.unitinfocursig.toSig.varlist

      (predicateReflexivePO(adjprely, Nil, specVars),
       predicateReflexivePO(primeExpr(adjpguar_full), Nil, specVars),
       predicateTransitivePO(primeExpr(adjpguar_full), Nil, specVars))
    }
    else {
      val trueSeq = Seq(Nil,List(GlobalSig.true_op))
      (trueSeq, trueSeq, trueSeq)
    }

    // The premise order is fixed: the lemma itself first and the continued goal last, matching
    // update_apply_program_lemma.
    val premises = List(nonadjlemma_withannotations, adjpremise1, delta_premise,
        adjpremRelyRefl, adjpremGuarRefl, adjpremGuarTrans, adjpremise2)
    val lem_tree = mkvtree(seq,premises,Text(name))

    // rule argument with the lemma and the computed instantiation
    val real_arg = Rewritearg(optspecinst, lemmaname, nonadjlemma_withannotations, nonadjtheta, rotp, pathsplus)
    // The stored argument records the completed instantiation, so the step can be replayed without
    // asking again.
    val usedrules = (usedrules1 ++ usedrules2) ++ usedrules_delta_premise
    val (_, used_linfos, glob_used) = lem_tree.mk_lemma_tree_plus(usedrules, "apply program lemma", base, sysinfo)

    // A local lemma is recorded with its goal info; a specification lemma also records its
    // substitution and specification instance.
    val rest_arg =
      if (optspecinst.isEmpty) Ginfosrestarg(used_linfos :+ Goalinfo.lemma_goalinfo(lemmaname))
      else  Ginfosspeclemrestarg(used_linfos,Pllemmagoaltypeinfo(nonadjlemma_withannotations, nonadjtheta.to_substlist,
        optspecinst.get._1,optspecinst.get._2,lemmaname))

    // Along with the result, the functional-dependency flag reports whether the program was
    // eliminated from the goal.
    val ruleresult = Ruleresult(name,lem_tree,Refineredtype, real_arg, rest_arg, Simplifierresult(glob_used))

    (ruleresult, adjfunctionalDependency)
    }
    // Arguments of any other shape are a branching error.
    case _ => throw new Brancherror
  }

}
