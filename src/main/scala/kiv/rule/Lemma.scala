/*
 * Implements the apply-lemma and apply-induction-lemma proof rules on sequents. A boolean
 * inductionp, set by thin wrapper pairs, selects the induction-specific checks. Interactively,
 * apply_lemma_rule_h lets the user pick a lemma from the current base or from a specification
 * lemma base. It then builds an ApplyLemmaarg with an empty instantiation and hands it to
 * apply_lemma_rule_arg_h. That method completes the argument through get_full_apply_lemma_arg,
 * which looks up the sequent and instantiates it by matching or by user input, and then builds the
 * proof tree with apply_lemma. The test functions only decide applicability, and orl turns any
 * failure inside them into Notestres.
 */
package kiv.rule

import kiv.expr.FormulaFct._
import kiv.expr._
import kiv.expr.Exprfuns.{mkeq, mkcon, mkimp}
import kiv.expr.ExprConstrs.{mklambda, mkex, mkap}
import kiv.heuristic._
import kiv.instantiation._
import kiv.kivstate.{Devinfo, _}
import kiv.lemmabase._
import kiv.lemmabase.LemmainfoList._
import kiv.lemmabase.SpeclemmabaseList._
import kiv.proof._
import kiv.proof.TreeConstrs.{mkseq, mkvtree}
import kiv.rewrite.Simpllist
import kiv.signature._
import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.util.{ListFct, Primitive, Stoperror, Typeerror}
import kiv.gui.IOFunctions._
import kiv.printer.Prettyprint._

object Lemma{

  /* -------------------------------------------------------------------------------- */
  /* apply_lemma-rule  and apply_induction_lemma_rule_ rule                           */
  /* -------------------------------------------------------------------------------- */
  def apply_lemma_rule(seq: Seq, goalinfo : Goalinfo, testres : Testresult,
                       devinfo: Devinfo): Ruleresult = apply_lemma_rule_h(seq, goalinfo, testres, devinfo, false)
  def apply_induction_lemma_rule(seq: Seq, goalinfo : Goalinfo, testres : Testresult,
                                 devinfo: Devinfo): Ruleresult = apply_lemma_rule_h(seq, goalinfo, testres, devinfo, true)

  /**
   * Current-base lemmas are first filtered by filter_good_lemmainfos_for_current_proof, and base0
   * holds only those, so the selection dialogs never offer lemmas rejected there. Spec bases with
   * no lemmas are dropped, and the rest are sorted by name so the choice list has a stable order.
   */
  def apply_lemma_rule_h(seq: Seq, goalinfo : Goalinfo, testres : Testresult,
                         devinfo: Devinfo, inductionp: Boolean): Ruleresult = {
    val sysinfo = devinfo.devinfosysinfo
    val base = devinfo.devinfobase
    val possibleLemmaInfos0 = base.theseqlemmas.filter_good_lemmainfos_for_current_proof(sysinfo, base)._1
    val base0 = base.copy(thelemmas = possibleLemmaInfos0)
    val allSpecBases = sysinfo.sysdatas.speclemmabases.remove_if_empty_lemmas
    val sortedSpecBases = allSpecBases.sortWith(_.speclbname < _.speclbname)
    // let user select the lemma
    val (selectedInfo, selectedSpecName, selectedInstName) =
      if (inductionp) {
        // lemma is used for induction: let user only select lemmas suitable for induction
        select_apply_induction_lemma_lemma(base0, sortedSpecBases, sysinfo)
      } else {
        // NOT(inductionp): lemma is not used for induction: let user select any lemma
        val (selSpecName, selInstName, selectedLemmabase) = select_apply_lemma_lemmabase(base0, sortedSpecBases)
        val seqLemmaInfos = selectedLemmabase.theseqlemmas
        // An empty spec name from the selection means the current base was chosen, so the filtered
        // list is used rather than the selected base's own lemma list.
        val possibleLemmaInfos = if(selSpecName=="") possibleLemmaInfos0 else seqLemmaInfos
        val selInfo = select_apply_lemma_lemma(possibleLemmaInfos)
        (selInfo, selSpecName, selInstName)
      }
    // Both names empty marks a lemma of the current unit; the argument then carries None, which
    // later makes apply_lemma_rule_arg_h record a Lemrestarg instead of a Speclemrestarg. The
    // instantiation starts empty and addprecondsp false, leaving get_full_apply_lemma_arg to
    // compute the instantiation.
    val currentp = selectedSpecName=="" && selectedInstName==""
    val ruleArg = ApplyLemmaarg(
      if(currentp) None else Some((selectedSpecName, selectedInstName)),
      selectedInfo.lemmaname, selectedInfo.lemmagoal.goalseq, Instlist(Map.empty, Map.empty), false)
    // get arg and start the rule
    if (inductionp) apply_induction_lemma_rule_arg(seq, goalinfo, testres, devinfo, ruleArg)
    else apply_lemma_rule_arg(seq, goalinfo, testres, devinfo, ruleArg)
  }

  /* test if a lemma can be applied to goal */
  def apply_lemma_test[A] (seq:A, info:Goalinfo, devinfo:Devinfo): Testresult =
    apply_lemma_test_h(seq, info, devinfo, false)
  def apply_induction_lemma_test[A] (seq:A, info:Goalinfo, devinfo:Devinfo): Testresult =
    apply_lemma_test_h(seq, info, devinfo, true)
  /**
   * Only main goals qualify, and only if at least one lemma exists among the filtered current-base
   * lemmas plus every spec-base lemma goal. With inductionp, goals whose sequent has no
   * indlem_content are excluded. The seq argument is never inspected, so this tells whether some
   * lemma could be offered, not whether one matches.
   */
  def apply_lemma_test_h[A] (seq:A, info:Goalinfo, devinfo:Devinfo, inductionp: Boolean): Testresult = {
    val gty=info.goaltype
    val sysinfo=devinfo.devinfosysinfo
    val base = devinfo.devinfobase
    val suitableBaseLemmagoals =
      base.theseqlemmas.filter_good_lemmas_for_current_proof(sysinfo, base)._1.map(_._2)
    val specLemmagoals = sysinfo.sysdatas.speclemmabases.get_all_seqlinfos_from_specbases.map(_.lemmagoal)
    val lemmagoals =
      if(inductionp) (suitableBaseLemmagoals ::: specLemmagoals).filterNot(_.goalseq.indlem_content.isEmpty)
      else  suitableBaseLemmagoals ::: specLemmagoals
    val lemmasExist = lemmagoals.nonEmpty
    val res = gty==Maingoaltype && lemmasExist
    if(res) Oktestres else Notestres
  }

  def apply_lemma_test_arg(seq: Seq, info: Goalinfo, devinfo: Devinfo, arg: Rulearg) =
    apply_lemma_test_arg_h(seq, info, devinfo, arg, false)
  def apply_induction_lemma_test_arg(seq: Seq, info: Goalinfo, devinfo: Devinfo, arg: Rulearg) =
    apply_lemma_test_arg_h(seq, info, devinfo, arg, true)
  /**
   * Each failed check throws fail, and orl maps that, like any other failure inside the block, to
   * Notestres; Oktestres needs good, good2, good3 and oksubst all true.
   */
  def apply_lemma_test_arg_h(seq:Seq, info:Goalinfo, devinfo:Devinfo, arg: Rulearg, inductionp: Boolean): Testresult = orl(
    {
      val gty=info.goaltype
      if (!(gty == Maingoaltype)) throw fail
      //is argument applylemmaarg?
      if (!arg.applylemmaargp) throw fail
      val lemmaName = arg.applylemmaname
      val (specName, instName) = arg.applylemmaoptspecinst.getOrElse("","")
      val sysinfo=devinfo.devinfosysinfo
      val curUnitName = sysinfo.sysunitname.name
      val (lemmaSeq0, good) =
        // A spec name equal to the current unit name is treated like no spec name, so the lemma is
        // read from the current base. Spec lemmas count as good without a further check;
        // current-base lemmas are good only if fail_if_lemma_not_good_for_current_proof does not
        // throw.
        if(specName != "" && specName != curUnitName){
          val lemSeqPlus =
            sysinfo.sysdatas.speclemmabases.get_speclemma_plus(specName, instName, lemmaName)
          (lemSeqPlus, true)
        } else {
          val base = devinfo.devinfobase
          val lemmaInfo = base.theseqlemmas.get_lemma(lemmaName)
          val lemmaSeq = lemmaInfo.thelemma
          val good = orl(
            {lemmaInfo.fail_if_lemma_not_good_for_current_proof(sysinfo, base) ; true},
            {false})
          (lemmaSeq, good)
        }
      val good2 =
        if(!inductionp) true
        else {
          val indlemp = lemmaSeq0.indlem_content
          val goodForInduction =
            if (indlemp.isEmpty) false else {
              val (_, _, hoprd, hoprdargs) = indlemp.get
              val hopred = mkap(hoprd, hoprdargs)
              val inst = arg.applylemmainst
              // if hoprd is instantiated with a lambda whose body starts with an all-quantifier, drop that quantifier
              val subst0 =
                for{
                  vrter <- inst.subst
                  (vr, ter) = vrter
                } yield {
                  // Only the binding of hoprd is rewritten, and only for two shapes: a lambda
                  // whose body is an all-formula, or a lambda whose body is a pall wrapping an
                  // all-formula, in which case both quantifiers go. Every other binding is kept as
                  // given.
                  if(vr == hoprd){
                    if(ter.lambdap && ter.lambdaexpr.allp) (vr, mklambda(ter.vl, ter.lambdaexpr.fma))
                    else if(ter.lambdap && ter.lambdaexpr.pallp && ter.lambdaexpr.fma.allp)
                      (vr, mklambda(ter.vl, ter.lambdaexpr.fma.fma))
                    else vrter
                  } else vrter
                }
              val instLemma = hopred.inst(subst0, inst.tysubst, true, false)
              // check if the instances is implied just by using the reflexivity of the antecedent
              implied_mod_reflant(seq, instLemma)
            }
          goodForInduction
        }
      // The argument's sequent must equal the one found here or be empty; get_full_apply_lemma_arg
      // later fills an empty sequent of a spec lemma by lookup.
      val good3 = arg.applylemmaseq==lemmaSeq0 || arg.applylemmaseq.emptyseqp
      // Every variable bound by the instantiation must be free in the lemma, so a binding for a
      // variable the lemma does not contain makes the test fail.
      val oksubst=subsetp_eq(arg.applylemmainst.instvarlist, lemmaSeq0.free)
      val res = good && good2 && good3 && oksubst
      if(res) Oktestres else Notestres
    },
    Notestres
  )

  def apply_lemma_rule_arg(seq: Seq, goalinfo : Goalinfo, testres : Testresult,
                           devinfo: Devinfo, arg : Rulearg): Ruleresult =
    apply_lemma_rule_arg_h(seq, goalinfo, testres, devinfo, arg, false)
  def apply_induction_lemma_rule_arg(seq: Seq, goalinfo : Goalinfo, testres : Testresult,
                                     devinfo: Devinfo, arg : Rulearg): Ruleresult =
    apply_lemma_rule_arg_h(seq, goalinfo, testres, devinfo, arg, true)

  /**
   * sutermlist comes from the values of the substitution map, so its order follows map iteration,
   * not any variable order. Lemrestarg keeps only the name and terms for current-base lemmas. Spec
   * lemmas keep the whole sequent, the substitution list and both names in a Speclemrestarg.
   */
  def apply_lemma_rule_arg_h(seq: Seq, goalinfo : Goalinfo, testres : Testresult,
                             devinfo: Devinfo, arg : Rulearg, inductionp: Boolean): Ruleresult = {
    if(!arg.applylemmaargp)
      throw Typeerror(List("Internal error at apply_lemma_rule_arg_h: arg is not a applylemmaarg."))

    val fullArg = get_full_apply_lemma_arg(seq, goalinfo, devinfo, arg, inductionp)
    val sysinfo=devinfo.devinfosysinfo
    val curUnitName = sysinfo.sysunitname.name
    val lemmaName = fullArg.applylemmaname
    val lemmaSeq = fullArg.applylemmaseq
    val currentp = fullArg.applylemmaoptspecinst.isEmpty
    val (specName, instName) = fullArg.applylemmaoptspecinst.getOrElse("","")
    val theta = fullArg.applylemmainst
    val addPrecondsp = fullArg.applylemmaaddprecondsp
    val sutermlist = theta.subst.values.toList
    val extras = Proofextras(List(Extraterms(sutermlist)))
    val restarg = if(currentp) {
      Lemrestarg(lemmaName, sutermlist)
    } else {
      Speclemrestarg(Pllemmagoaltypeinfo(lemmaSeq, theta.to_substlist, specName, instName, lemmaName))
    }
    // prooflemma is passed as None, so the indhyp handling for proof lemmas in apply_lemma is not
    // used by this rule.
    val restree = apply_lemma (seq, goalinfo, lemmaSeq, theta, addPrecondsp, specName, instName, lemmaName, None, inductionp)
    val text = if (inductionp) "induction" else "apply lemma"
    Ruleresult(text, restree, Refineredtype, fullArg, restarg, extras)
  }

  /* -------------------------------------------------------------------------------- */
  /*  applylemmaargp=true: argument is given, substitution  is checked                */
  /* -------------------------------------------------------------------------------- */
  def get_full_apply_lemma_arg(seq : Seq, goalinfo : Goalinfo,
                               devinfo: Devinfo, arg : Rulearg, inductionp: Boolean): Rulearg = {
    // Returns the argument with the lemma sequent and a complete instantiation filled in; name,
    // spec/instance pair and addprecondsp are copied unchanged. The final cast relies on
    // applylemmaargp having been true.
    if(!arg.applylemmaargp) throw Typeerror(List("Internal error at get_full_apply_lemma_arg: arg is not a applylemmaarg."))
    val lemmaName = arg.applylemmaname
    val optspecinst = arg.applylemmaoptspecinst
    val theta = arg.applylemmainst
    val sysinfo=devinfo.devinfosysinfo
   // get seq from arg, lemmabase or from specbase
    val lemmaSeq=
      // Current-base lemmas are always reread from the base, ignoring any sequent in the argument.
      // Any failure of the current-proof check becomes a Typeerror reporting a cyclic dependency.
      // Spec lemmas reuse a nonempty sequent from the argument and otherwise fetch it by spec,
      // instance and lemma name.
      if (optspecinst.isEmpty) {
        val base = devinfo.devinfobase
        val lemmaInfo = base.theseqlemmas.get_lemma(lemmaName)
        orl(
          {lemmaInfo.fail_if_lemma_not_good_for_current_proof(sysinfo, base)},
          {throw Typeerror(List("Internal error at get_full_apply_lemma_arg: Used lemma leads to cyclic proof dependency"))})
        lemmaInfo.thelemma
      } else {
        val lemSeqArg = arg.applylemmaseq
        if (!lemSeqArg.emptyseqp) lemSeqArg else {
          sysinfo.sysdatas.speclemmabases.get_speclemma_plus(optspecinst.get._1, optspecinst.get._2, lemmaName)
        }
      }
    val lemmaInst = get_apply_lemma_instances(seq, goalinfo, devinfo, lemmaSeq, lemmaName, theta, inductionp)
    arg.asInstanceOf[ApplyLemmaarg].copy(applylemmaseq = lemmaSeq, applylemmainst = lemmaInst)
  }

  /**
   * Works like get_apply_lemma_instances but on Substlist, with parallel variable and term lists
   * and no type substitution. A lemma without free variables gets the empty substitution. A theta
   * whose variables match the free variables as a set is returned unchanged. Otherwise matching
   * runs unless usebasicrulesp is set; a closing match wins, and without one the user is asked.
   */
  def get_apply_lemma_substitutions(seq : Seq, goalinfo : Goalinfo, devinfo: Devinfo, lemmaSeq : Seq, lemmaName: String,
                                    theta : Substlist, inductionp: Boolean): Substlist = {
    // for induction: check if lemma is suitable for induction
    val indlemp = if (!inductionp) None else lemmaSeq.remnumexpr.indlem_content
    if (inductionp && indlemp.isEmpty)
      throw Typeerror(List("Internal error at get_apply_lemma_substitutions: not a suitable lemma for induction."))
    val freeLemmaVars=lemmaSeq.free
    val freeSeqVars=seq.free

    if (freeLemmaVars.isEmpty) Substlist(Nil,Nil)
    // is substituition complete
    else if (set_equal_eq(freeLemmaVars, theta.suvarlist)) theta
    // try to find substitution by matching the lemma against the goal
    else {
      val sysinfo=devinfo.devinfosysinfo
      val csig=devinfo.get_unitinfo.unitinfocursig
      val (substs, closingp) =
        try {
          if(!sysinfo.sysoptions.usebasicrulesp) match_apply_lemma_subst_both(
            seq,lemmaName, lemmaSeq, goalinfo, sysinfo, freeLemmaVars, inductionp)
          else (Nil, false)
        } catch { case Stoperror => (Nil, false) }

      if (closingp)  substs.head
      // use heuristic instantiation from the goal
      else {
        // Missing heuristic info on the goal yields Nil via orl; the used substitutions are then
        // computed against the lemma as one implication from its antecedent conjunction to its
        // succedent disjunction.
        val substinfo = orl({ goalinfo.get_goal_heuristic_info("lemma substitutions").thelquantinfo},{Nil})
        val usedSubsts = QuantInst.get_used_substs(mkimp(mk_conjunction(lemmaSeq.ant),
                                                         mk_disjunction(lemmaSeq.suc)), substinfo)
        // get input for lemma, showing the used substitutions
        val lemmaInput0 =
          RuleIO.get_match_lemma_input_print_used_substs(lemmaName, freeLemmaVars, substs, lemmaSeq, indlemp, freeSeqVars, usedSubsts, csig)

        // if inductionp the computation result has to be adjusted for the special form of induction lemmas
        if (!inductionp) lemmaInput0
        else {
          // For induction, each argument variable gets a fresh variable avoiding every variable of
          // the sequent. The equations pair each fresh variable with the term the user chose for
          // its argument. The instantiated precondition is removed from the antecedent, and its
          // negation from the succedent. The remaining sequent plus the equations becomes a
          // formula, wrapped in Pall unless tl_staticp holds. The predicate variable is then bound
          // to a lambda over the fresh variables and prepended. Example: argument n chosen as m +
          // 1 gives fresh n0, equation n0 = m + 1 and predv bound to lambda n0 over that body.
          val (_, precond, predv, argvs) = indlemp.get
          val forbs = seq.vars
          val newvs = DefNewSig.new_xov_list(argvs, forbs, forbs, true)
          val terms = for (x <- argvs) yield {
            val pos=indexOf_eq(lemmaInput0.suvarlist,x)
            // indexOf_eq gives -1 for an argument variable the user input does not bind, and
            // print_error_anyfail then aborts the rule.
            if(pos== -1) print_error_anyfail(lformat("Variable ~A is not in lemma-input",x))
            lemmaInput0.sutermlist(pos)
          }
          val addeqs = mk_equation(newvs, terms)
          val instprecond = precond.subst(lemmaInput0.suvarlist, lemmaInput0.sutermlist, true, false)
          val seqant0 = Primitive.remove(instprecond, seq.ant)
          val seqsuc0 = Primitive.remove(instprecond.negate, seq.suc)
          val predvbody=mkseq(addeqs:::seqant0,seqsuc0).seq_to_fma(freeSeqVars)
          val predvinst = mklambda(newvs, if(predvbody.tl_staticp) predvbody else Pall(predvbody))
          Substlist(predv::lemmaInput0.suvarlist, predvinst::lemmaInput0.sutermlist)
        }
      }
    }
  }

  /**
   * Instlist version: a map substitution plus tysubst. Completeness is judged on instvarlist, and
   * the induction predicate binding is added as a map entry, replacing any binding predv already
   * had.
   */
  def get_apply_lemma_instances(seq : Seq, goalinfo : Goalinfo, devinfo: Devinfo, lemmaSeq : Seq, lemmaName: String,
                                    theta : Instlist, inductionp: Boolean): Instlist = {
    // for induction: check if lemma is suitable for induction
    val indlemp = if (!inductionp) None else lemmaSeq.remnumexpr.indlem_content
    if (inductionp && indlemp.isEmpty)
      throw Typeerror(List("Internal error at get_apply_lemma_substitutions: not a suitable lemma for induction."))
    val freeLemmaVars=lemmaSeq.free
    val freeSeqVars=seq.free

    if (freeLemmaVars.isEmpty) Instlist(Map.empty,Map.empty)
    // is substituition complete
    else if (set_equal_eq(freeLemmaVars, theta.instvarlist)) theta
    // try to find substitution by matching the lemma against the goal
    else {
      val sysinfo=devinfo.devinfosysinfo
      val csig=devinfo.get_unitinfo.unitinfocursig
      val (insts, closingp) =
        try {
          if(!sysinfo.sysoptions.usebasicrulesp) match_apply_lemma_inst_both(
            seq,lemmaName, lemmaSeq, goalinfo, sysinfo, freeLemmaVars, inductionp)
          else (Nil, false)
        } catch { case Stoperror => (Nil, false) }

      if (closingp) insts.head
      // use heuristic instantiation from the goal
      else {
        val substinfo = orl({ goalinfo.get_goal_heuristic_info("lemma substitutions").thelquantinfo},{Nil})
        val usedSubsts = QuantInst.get_used_substs(
          mkimp(mk_conjunction(lemmaSeq.ant),mk_disjunction(lemmaSeq.suc)), substinfo)
        // get input for lemma, showing the used substitutions
        val lemmaInput0 = RuleIO.get_instmatch_lemma_input_print_used_substs(
          lemmaName, freeLemmaVars, insts, lemmaSeq, indlemp, freeSeqVars, usedSubsts, csig)

        // if inductionp the computation result has to be adjusted for the special form of induction lemmas
        if (!inductionp) lemmaInput0
        else {
          val (_, precond, predv, argvs) = indlemp.get
          val forbs = seq.vars
          val newvs = DefNewSig.new_xov_list(argvs, forbs, forbs, true)
          val terms = for (x <- argvs) yield {
            val optter=lemmaInput0.subst.get(x)
            if(optter.isEmpty) print_error_anyfail(lformat("Variable ~A is not in lemma-input",x))
            optter.get
          }
          val addeqs = mk_equation(newvs, terms)
          // The precondition is instantiated with both the term map and the type substitution, so
          // the result is typed consistently with the other instantiated parts.
          val instprecond = precond.inst(lemmaInput0.subst, lemmaInput0.tysubst, true, false)
          val seqant0 = Primitive.remove(instprecond, seq.ant)
          val seqsuc0 = Primitive.remove(instprecond.negate, seq.suc)
          val predvbody=mkseq(addeqs:::seqant0,seqsuc0).seq_to_fma(freeSeqVars)
          val predvinst = mklambda(newvs, if(predvbody.tl_staticp) predvbody else Pall(predvbody))
          Instlist(lemmaInput0.subst + (predv->predvinst), lemmaInput0.tysubst)
        }
      }
    }
  }

  /* -------------------------------------------------------------------------------- */
  /*  compute equations for instantiated vd-indhyps-vars in prooflemma                */
  /* -------------------------------------------------------------------------------- */

  def mk_eqs_indhyps(lemhypos0 : List[Expr], lemhypos : List[Expr], seqhypos : List[Expr]) : List[Expr] = {
    // Walks three lists in step: the lemma's indhyps before instantiation, the same ones
    // instantiated, and the sequent's indhyps. Recursion stops when the lemma list runs out, so
    // surplus sequent indhyps are ignored, while running out of sequent indhyps first is an error.
    // The result lists what must additionally be assumed to replace the lemma's indhyps by the
    // sequent's.
    if (lemhypos.isEmpty) Nil else if(seqhypos.isEmpty)
      print_error_anyfail(lformat("Internal error in apply proof lemma: Indhyp ~A of lemma has no matching Indhyp in sequent.", lemhypos.head))
    else {
      val (lemhypo0, lemhypo, seqhypo) = (lemhypos0.head, lemhypos.head, seqhypos.head)
      // If either hypothesis lacks an outer all or pall, both are treated as vdindhyps: an indhyp
      // variable applied to exactly one argument, with the same variable before and after
      // instantiation and in the sequent.
      if( !(lemhypo.allp || lemhypo.pallp) || !(seqhypo.allp || seqhypo.pallp))
      {
        // check that indhyps are really vdindhyps
        if(!seqhypo.app || !seqhypo.fct.xovp || !(seqhypo.termlist.length==1))
          print_error_anyfail(lformat("Internal error in apply proof lemma: Indhyp ~A of sequent is no vdindhyp.",seqhypo))
        if(!lemhypo.app || !lemhypo.fct.xovp || !(lemhypo.termlist.length==1))
          print_error_anyfail(lformat("Internal error in apply proof lemma: Indhyp ~A of instantiated lemma is no vdindhyp.",lemhypo))
        if(lemhypo0.fct!=lemhypo.fct)
          print_error_anyfail(lformat("Internal error in apply proof lemma: VD-Indhypvar ~A of lemma cannot be instantiated (to ~A).", lemhypo0.fct, lemhypo.fct))
        if(seqhypo.fct != lemhypo.fct)
          print_error_anyfail(lformat("Internal error in apply proof lemma: VD-Indhyp ~A of instantiated lemma " +
                                        "and VD-indhyp ~A of sequent have different indhypvars.", lemhypo, seqhypo))
        // Equal arguments need nothing; otherwise an equation between them is emitted, e.g. lemma
        // P(x + 1) against sequent P(y) yields x + 1 = y.
        if(lemhypo.termlist.head==seqhypo.termlist.head)
          mk_eqs_indhyps(lemhypos0.tail, lemhypos.tail, seqhypos.tail)
        else mkeq(lemhypo.termlist.head, seqhypo.termlist.head)::mk_eqs_indhyps(lemhypos0.tail, lemhypos.tail, seqhypos.tail)
      } else {
        // For quantified indhyps, an identical pair adds nothing; otherwise the instantiated lemma
        // indhyp itself is added, with an outer pall removed.
        if(seqhypo == lemhypo) mk_eqs_indhyps(lemhypos0.tail, lemhypos.tail, seqhypos.tail)
        else (if(lemhypo.pallp) lemhypo.fma else lemhypo)::mk_eqs_indhyps(lemhypos0.tail, lemhypos.tail, seqhypos.tail)
      }
    }
  }

  /* -------------------------------------------------------------------------------- */
  /*  apply_lemma (tree)                                                     */
  /* -------------------------------------------------------------------------------- */
  /* computes tree for lemma application */
  /* no new vars in theta, but it might not be ordered, nor is the domain var renamed*/

  def apply_lemma (seq : Seq, goalinfo : Goalinfo, thelem0 : Seq, nonadjtheta : Instlist, add_precondsp : Boolean,
                   specna : String, instna : String, lemmana : String, prooflemma : Option[Int], inductionp: Boolean): Tree = {

    // Every lemma variable is renamed to a fresh one avoiding the sequent's variables, so lemma
    // variables cannot clash with the goal. Theta's domain is renamed the same way, and its terms
    // stay as given.
    val nonadjlem = thelem0.remnumexpr
    val toren=nonadjlem.vars
    val sqvars=seq.vars
    val rens=DefNewSig.new_xov_list(toren, sqvars, Nil, true)
    /* adjusted lemma and theta */
    val adjlem = nonadjlem.replace_seq(toren, rens, true)
    val adjtheta = Instlist(nonadjtheta.subst.map(vrter => (vrter._1.repl_xov(toren, rens), vrter._2)), nonadjtheta.tysubst)
    val indlemp = adjlem.indlem_content
    if (inductionp && indlemp.isEmpty)
      throw Typeerror(List("Internal error at apply_lemma: not a suitable lemma for induction."))

    val inst_lem0 = adjlem.inst_seq(adjtheta.subst, adjtheta.tysubst, true, false)

    val inst_lem =
      // For a proof lemma, the antecedent formula chosen by prooflemma is removed from the
      // instantiated lemma; it must be applied on a goal that has an indhyp.
      if(!prooflemma.isDefined) inst_lem0 else {
        if(!goalinfo.indhypp) print_error_anyfail("Proof lemma with indhyp applied on goal without indhyp")
        mkseq(ListFct.remove_element(prooflemma.get, inst_lem0.ant), inst_lem0.suc)}
    // first compute ante and succs and then conjunct, disjunct
    // instantiate lemma, split conjunctions in antecedence and disj in succedence
    val l_ante0 = inst_lem.ant.flatMap(_.split_conjunction)
    // for a proof lemma with indhyp, use the indhyp of the sequent in which we apply the
    // lemma and cut-simulate the equation between the indhyp in the lemma and
    // our current one
    val l_ante =
      if(!prooflemma.isDefined) l_ante0
      else {
        val seqhypos = seq.get_indhyp(goalinfo).split_conjunction
        /* Note that this indexing assumes that lemma is not yet shifted, i.e. normalized */
        val lemhypos0 = adjlem.ant(prooflemma.get - 1).split_conjunction
        // The chosen indhyp is read at position prooflemma.get - 1 from both the renamed and the
        // instantiated antecedent, so mk_eqs_indhyps sees each indhyp before and after
        // instantiation.
        val lemhypos = inst_lem0.ant(prooflemma.get - 1).split_conjunction
        mk_eqs_indhyps(lemhypos0, lemhypos, seqhypos):::l_ante0
      }

    val l_succ = inst_lem.suc.flatMap(_.split_disjunction)
    val (ant_fmas, suc_fmas) = (seq.ant,seq.suc)
    val split_ant_fmas = seq.ant.flatMap(_.split_conjunction)
    val split_suc_fmas = seq.suc.flatMap(_.split_disjunction)
    val free_suc_disj = mk_disjunction(l_succ).free
    val free_svars = seq.free
    // ex_vars are non-flexible variables free in the lemma antecedent but free neither in the
    // lemma succedent nor in the sequent, typically lemma variables left uninstantiated. They are
    // quantified existentially in new_ante.
    val ex_vars = mk_conjunction(l_ante).free.filterNot(_.flexiblep).filterNot(free_suc_disj.contains).filterNot(free_svars.contains)
    // Without ex_vars, antecedent parts already among the sequent's split antecedent are dropped,
    // e.g. lemma A, B ⊢ C on a goal with antecedent A gives new_ante B. Under an existential
    // quantifier, the whole conjunction is kept.
    val new_ante = if (ex_vars.isEmpty) mk_conjunction(l_ante.filterNot(split_ant_fmas.contains)) else mkex(ex_vars, mk_conjunction(l_ante))
    // Succedent disjuncts already present among the sequent's split succedent are dropped from the
    // new succedent in the same way.
    val new_succ = mk_disjunction(l_succ.filterNot(split_suc_fmas.contains))
    /* keep only the instantiations whose domain variable is transient in the lemma */
    val nonadjlem_transient = Primitive.detunionmap_eq[Expr, Xov](fma => fma.trans, nonadjlem.ant ++ nonadjlem.suc)
    val adjsubst_transient =  adjtheta.subst.filter(vrter => contains_eq(nonadjlem_transient, vrter._1))
    /* one can have added too much to the new_ante through adjsubst. let delta be the free vars in the
      description of the transient instantiations. these new free vars are put into the new subgoal.
      con_new_ante_thetadelta = ( ex ins-vars: new_ante) /\  /\ dom(adjsubst_transient) delta */
    val con_newante_thetadelta = if (adjsubst_transient.isEmpty) new_ante else {
      val adjthetasutermlist =adjsubst_transient.values.toList
      val theta_delta = mk_t_f_conjunction(adjthetasutermlist.map(_.delta))
      mk_t_f_con(new_ante, theta_delta)}
    // Premises in order: the lemma sequent as given, then the proof of the lemma's hypotheses in
    // the goal, then the goal using the conclusion. Without induction, the hypothesis premise adds
    // the (possibly existential) antecedent, joined with delta for transient instantiations, to
    // the succedent. With induction, it adds the precondition of the instantiated succedent
    // implication instead, or true if there is none.
    val pr1 = thelem0
    // for induction lemmas the precondition of the instantiated lemma has to be shown
    val pr2 = if (inductionp) {
                val inst_phi = inst_lem.suc.head   // succedent in induction lemma has form phi(n+1) <-- Precond
                mkseq(seq.ant, (if (inst_phi.impp) inst_phi.fma1 else GlobalSig.true_op)::seq.suc)
              }
              else mkseq(seq.ant, con_newante_thetadelta::suc_fmas)
    // Without induction there is one more premise: the goal with the new succedent, conjoined with
    // new_ante when add_precondsp, added to the antecedent. With induction, each antecedent
    // conjunct with its outer universal quantifiers removed becomes a premise with empty
    // antecedent, so the tree has two plus that many premises.
    val pr3s = if (inductionp) {
      val antes =  (new_ante.split_conjunction).map(remove_all)
      antes.map(phi => mkseq(Nil, List(phi)))
    } else List(mkseq((if (add_precondsp) mkcon(new_succ, new_ante) else new_succ)::ant_fmas, seq.suc))
    val text = if (inductionp) new Text("apply-induction-lemma") else new Text("apply-lemma")
    mkvtree(seq, List(pr1, pr2) ::: pr3s, text)
  }
  /**
   * Removes every leading all-quantifier, e.g. all x. all y. phi gives phi; it stops at any other
   * outermost connective, pall included.
   */
  @annotation.tailrec
  def remove_all(phi: Expr): Expr = {
    if (!phi.allp) phi else remove_all(phi.fma)
  }
  /* -------------------------------------------------------------------------------- */
  /*  matching for lemmas                                                             */
  /* -------------------------------------------------------------------------------- */
  def match_apply_lemma_subst_both(seq : Seq, lemmaName : String, theLemma : Seq, goalinfo : Goalinfo,
                                   sysinfo : Systeminfo, lemvars : List[Xov], inductionp: Boolean): (List[Substlist],Boolean) =
  {
    // Produces the candidate substitutions for the lemma variables and a closing flag. With
    // induction, candidates come from matching the precondition against each antecedent formula
    // via mapremove, closing is always false, and a precondition of true gives none. Each result
    // marks whether hoprd plus the matched variables equals the lemma's free variables under
    // ListFct.order_equal. Otherwise the general lemma-substitution heuristic decides.
    val syoptions=sysinfo.sysoptions
    val datas = sysinfo.sysdatas
    val lemmas = datas.speclemmabases
    val simpstuff = datas.datasimp
    val easyrules = simpstuff.deasyrules
    val substinfo = orl({ goalinfo.get_goal_heuristic_info("lemma substitutions").thelquantinfo},{Nil})
    val remnumLemma = theLemma.remnumexpr
    val indlemp = remnumLemma.indlem_content
    if (inductionp && indlemp.isEmpty)
      throw Typeerror(List("Internal error at match_apply_lemma_subst_both: not a suitable lemma for induction."))

    val (oneresultslist, closing) = if(inductionp){
      val (_, precond, hoprd, hoprdargs) = indlemp.get
      val hopred = mkap(hoprd, hoprdargs)

      //find match of precond in antecedent
      val substs =
        if(precond.truep) Nil
        else mapremove((phi: Expr) => precond.acmatch_expr_old(phi, Simpllist.null_acilist)._1, seq.ant)

      val oneresultslist = List((lemmaName, remnumLemma) ->
          substs.map(su => Substres(Nil, Substlist(su._1, su._2), false,
                                    ListFct.order_equal(hoprd::su._1, remnumLemma.free))))

      (oneresultslist, false)
    }
    else seq.get_lemmas_substitutions(List((lemmaName, remnumLemma)), simpstuff,
                                       syoptions, easyrules, substinfo, Heuinteractivetype)

 // List can only have one element, since  List[(String, Seq)]
    val result = if (lemvars.isEmpty) Nil else {
      // No lemma variables yields no candidates. Sorting each substitution by lemvars first makes
      // substitutions that differ only in order equal, so distinct merges them.
      if (oneresultslist.isEmpty) Nil else
        oneresultslist.head._2.map(res => {
          val theta = res.substreslist
          val sorted_theta = SubstitutionFct.sort_substlist(theta, lemvars)
          sorted_theta}).distinct
    }
    (result, closing)
  }

  /**
   * Same procedure on Instlist results. Instances are maps, so distinct compares them directly,
   * without sorting first.
   */
  def match_apply_lemma_inst_both(seq : Seq, lemmaName : String, theLemma : Seq, goalinfo : Goalinfo,
                                   sysinfo : Systeminfo, lemvars : List[Xov], inductionp: Boolean): (List[Instlist],Boolean) =
  {
    val syoptions=sysinfo.sysoptions
    val datas = sysinfo.sysdatas
    val lemmas = datas.speclemmabases
    val simpstuff = datas.datasimp
    val easyrules = simpstuff.deasyrules
    val substinfo = orl({ goalinfo.get_goal_heuristic_info("lemma substitutions").thelquantinfo},{Nil})
    val remnumLemma = theLemma.remnumexpr
    val indlemp = remnumLemma.indlem_content
    if (inductionp && indlemp.isEmpty)
      throw Typeerror(List("Internal error at match_apply_lemma_inst_both: not a suitable lemma for induction."))

    val (oneresultslist, closing) = if(inductionp){
      val (_, precond, hoprd, hoprdargs) = indlemp.get
      val hopred = mkap(hoprd, hoprdargs)

      //find match of precond in antecedent
      val insts =
        if(precond.truep) Nil
        else mapremove((phi: Expr) => phi.acmatch_expr(precond, Simpllist.null_acilist)._1, seq.ant)

      val oneresultslist = List((lemmaName, remnumLemma) ->
          insts.map(inst => Instres(Nil, inst, false,
                                    ListFct.order_equal(hoprd::inst.instvarlist, remnumLemma.free))))

      (oneresultslist, false)
    }
    else seq.get_lemmas_instances(List((lemmaName, remnumLemma)), simpstuff,
                                  syoptions, easyrules, substinfo, Heuinteractivetype)

 // List can only have one element, since  List[(String, Seq)]
    val result = if (lemvars.isEmpty) Nil else {
      if (oneresultslist.isEmpty) Nil else
        oneresultslist.head._2.map(res => {
          val theta = res.instreslist
          theta}).distinct
    }
    (result, closing)
  }

  /**
   * Decides whether an instantiated lemma formula already follows from the goal by inclusion of
   * literals. One outer pall and then one outer all are stripped. A → B contributes the conjuncts
   * of A plus the negated disjuncts of B, ¬A contributes the conjuncts of A, and any other formula
   * contributes its negated disjuncts. Negated literals form the succedent side, and reflexive
   * equations t = t are dropped from the antecedent side. The goal is split the same way. Example:
   * (x = x ∧ A) → B against goal A ⊢ B gives [A] and [¬B] on both sides, so the result is true.
   */
  def implied_mod_reflant(seq: Seq, instlem0: Expr): Boolean = {
    val instlem1 = if(instlem0.pallp) instlem0.fma else instlem0
    val instlem = if(instlem1.allp) instlem1.fma else instlem1
    val (nsucfmas_inst, antfmas_inst) = {
      val fmas_inst =
        if(instlem.impp) instlem.fma1.split_conjunction:::instlem.fma2.split_disjunction.map(_.negate)
        else if(instlem.negp) instlem.fma.split_conjunction
        else instlem.split_disjunction.map(_.negate)
      val (nsucfmas_inst, antfmas_inst0) = fmas_inst.partition(_.negp)
      val antfmas_inst = antfmas_inst0.filterNot(x=>x.eqp && x.term1==x.term2)
      (nsucfmas_inst, antfmas_inst)
    }

    val (nsucfmas, antfmas) = {
      val fmas =  seq.ant.flatMap(_.split_conjunction):::seq.suc.flatMap(_.split_disjunction).map(_.negate)
      fmas.partition(_.negp)
    }
    subsetp(antfmas_inst, antfmas) && subsetp(nsucfmas,nsucfmas_inst)
  }

}
