/*
 * Implements a proof rule that applies two rely-guarantee lemmas at once to an rg box or diamond
 * formula whose leading statement interleaves two procedure calls, one lemma for each call. Test
 * functions decide whether the rule fits, either from the succedent formulas or from a rewrite
 * argument. Entry points pick a succedent position and, where several lemmas match a call, let the
 * user choose through button lists. The chosen lemmas pass through
 * ilv_rg_apply_lemma_rule_given_lems, which computes their instantiations and packs them into an
 * IlvRglemmaarg, and then into ilv_rg_apply_lemma_rule_arg, which builds every premise and the
 * rule result. That result carries an IlvRglemmaarg again, so a replay can enter
 * ilv_rg_apply_lemma_rule_arg directly with the stored lemma names and substitutions.
 */
package kiv.tlrule

import kiv.dataasm.{MakeStaticSeq, PredLogicPOs}
import kiv.expr.{Alw, Ap, Blocked, Dprime, Expr, LastExc, Laststep, OpExceptionSpecification, Prime, Variables, Xov}
import kiv.expr.ExprConstrs.mkprime
import kiv.expr.Exprfuns.{mkcon, mkeq, mkneg}
import kiv.expr.FormulaFct.{mk_conjunction, mk_t_f_con, mk_t_f_conjunction, mk_t_f_dis, mk_t_f_imp}
import kiv.expr.FormulaPattern.{Con, Eq, Imp, Neg, Rgfma}
import kiv.gui.OutputFunctions
import kiv.instantiation.{Instlist, Substlist}
import kiv.kivstate.Devinfo
import kiv.lemmabase.{Lemmainfo0, LemmainfoList}
import kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList
import kiv.printer.Prettyprint
import kiv.prog.{Call, IntPar, PrecSame, Throw0}
import kiv.proof.{Fmainfo, Goalinfo, Lemmagoaltypeinfo, Pllemmagoaltypeinfo, Seq, Text, TreeConstrs}
import kiv.rule.{Emptyarg, Fmapos, Fmaposarg, IlvRglemmaarg, Newinfosrestarg, Notestres, Oktestres, Refineredtype, Rewritearg, Rightloc, Rulearg, Ruleresult, Testresult}
import kiv.rule.RuleGenerator.gen_test_right
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.tl.Decompose
import kiv.tlrule.AtomicLemma.get_call_lemma_subst
import kiv.tlrule.CompoundSplit.restrict_sucpos_seq
import kiv.tlrule.RGInvariant.unchangedEnv
import kiv.tlrule.RGLemma.{dl_to_rg_lemma, getRgLemmaForCall, isRgCallLemma, rg_lemma_find_inst, strongest_reflexive_transitive_union}
import kiv.util.{GlobalOptions, ListFct, Primitive, Typeerror, Usererror}
import kiv.util.Basicfuns.{el2xl, fail, orl}
import kiv.util.Primitive.{detdifference, detdifference_eq, detintersection_eq, detunion_eq, distinct_eq, fsts}
import kiv.util.ScalaExtensions.ListExtensions

object IlvRGLemma  {

/**
 * Holds for an rg box or diamond whose leading statement is an interleaving of two calls with
 * PrecSame precedence. With check_unique_lemma each call needs exactly one matching RG lemma;
 * without it, at least one lemma for each call is enough. Any failure inside the block falls back
 * to false through orl.
 */
def ilv_rg_apply_lemma_pred(check_unique_lemma: Boolean)(phi: Expr, devinfo: Devinfo): Boolean =
    orl((phi.rgboxp || phi.rgdiap) &&
  { val i = phi.leading_seq_stm_phi match {
      case par: IntPar =>
        (par.prog1, par.prog2, par.precedence) match {
          case (call1: Call, call2: Call, PrecSame) =>
            // Lemmas are looked up separately for the left and the right call, using the formula's
            // diamond flag so that box and diamond lemmas are kept apart.
            val thms1 = getRgLemmaForCall(call1, devinfo, phi.rgdiap)
            val thms2 = getRgLemmaForCall(call2, devinfo, phi.rgdiap)
            if(check_unique_lemma) {
              if(thms1.size == 1 && thms2.size == 1) true
              else false
            }
            else {
              if(!thms1.isEmpty && !thms2.isEmpty) true
              else false
            }
          case _ => false
        }
      case _ => false
    }
    i
  },
  false)

/**
 * Accepts a rewrite argument only if the named lemma exists in the chosen lemma base and is an RG
 * lemma for ccall. A spec/instance pair selects that instance's lemma base; otherwise the current
 * unit's base is used.
 */
def checkRewriteArg(specinstopt: Option[(String, String)], lemmaname: String, cprogfma: Expr, ccall: Call, devinfo: Devinfo): Testresult = {
  // check that the rewrite lemma is applicable
  val base = specinstopt match {
    case Some((specname, instname)) => 
        val spbases = devinfo.devinfosysinfo.sysdatas.speclemmabases
        spbases.get_speclemmabase(specname, instname)
    case None => {
        val base0 = devinfo.devinfobase
        // Using a lemma that is cyclic for the proof in progress is refused here, before the lemma
        // is even looked up.
        if(base0.lemmas_cyclic_for_current_proofp(List(lemmaname), devinfo.devinfosysinfo.proofname))
            return Notestres
        base0
    }
  }
  // A failed lookup of the lemma name returns Notestres through the orl fallback instead of
  // propagating the error.
  val lemmainfo = orl(LemmainfoList.toLemmainfoList(base.theseqlemmas).get_lemma(lemmaname), return Notestres)
  // check that the lemma is an RG lemma for the call ccall
  if(isRgCallLemma(ccall, lemmainfo, None, cprogfma.rgdiap)) Oktestres
  else Notestres
}

/**
 * Tests a rule argument against the goal. Only arguments for which rewriteargp holds get past the
 * first check, and their single rewrite path must have the shape [1, 0, k]. For example, the path
 * [1, 0, 2] selects succedent position 3. The formula found there must be an rg formula whose
 * leading statement interleaves two calls with equal precedence.
 */
def ilv_rg_apply_lemma_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg): Testresult = {
    if(!rulearg.rewriteargp) return Notestres
    val paths = rulearg.rewritepathsplus._1
    // A rewrite that targets several paths at once is not supported by this rule.
    if(paths.length != 1) return Notestres
    val path = paths.head
    if (!(path.length == 3 && path(0) == 1 && path(1) == 0)) {
      return Notestres
    }

    // Fmapos counts succedent positions from 1, while the last path element is 0-based, hence the
    // +1.
    val fpos = new Fmapos(Rightloc, path(2)+1)
    // After the rotation, the selected formula is read as the first succedent formula of the
    // single premise.
    val Seq(_, cprogfma :: _) = ListFct.rotate_rule(List(fpos), seq).prem(1)
    if(!(cprogfma.RGFmap)) {
      return Notestres
    }
    // the leading statement must be an interleaving of two calls
    cprogfma.leading_seq_stm_phi match {
      case par: IntPar =>
        (par.prog1, par.prog2, par.precedence) match {
          case (c1: Call, c2: Call, PrecSame) =>
            rulearg match {
              case Emptyarg => Oktestres
              // Only the left call c1 is passed on, so the rewrite lemma is checked against the
              // left thread alone.
              case rewritearg: Rewritearg => checkRewriteArg(rewritearg.rewriteoptspecinst, rewritearg.rewritelemmaname, cprogfma, c1, devinfo)
              case _ => Notestres
            }
          case _ => Notestres
        }
      case _ => Notestres
    }
  }

/**
 * Lifts the formula predicate to a rule test over the succedent with gen_test_right;
 * check_unique_lemma is fixed before the goal arguments are supplied.
 */
def ilv_rg_apply_lemma_test(check_unique_lemma: Boolean)(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult =
    gen_test_right(ilv_rg_apply_lemma_pred(check_unique_lemma))(x0, x1, x2)

/**
 * Pairs each primed flexible variable with a static variable by position. For example, flex [x, y]
 * and static [x0, y0] give [(x', x0), (y', y0)]; zip drops any extra entries in the longer list.
 */
private def make_prime_mapping(flex: List[Xov], static: List[Xov]): List[(Prime, Xov)] =
  flex.map(new Prime(_)) zip static

/**
 * Same positional pairing as make_prime_mapping, but for double-primed variables, which stand for
 * the environment-step side of a rely formula.
 */
private def make_dprime_mapping(flex: List[Xov], static: List[Xov]): List[(Dprime, Xov)] =
  flex.map(new Dprime(_)) zip static

/**
 * Variant of the rule that starts from a rule argument. An empty or formula-position argument
 * looks up the lemmas for the chosen succedent formula and delegates to
 * ilv_rg_apply_lemma_rule_given_pos. Any argument other than these and an IlvRglemmaarg is
 * rejected by fail.
 */
def ilv_rg_apply_lemma_rule_arg_new(check_unique_lemma: Boolean)
                             (seq0: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, rulearg: Rulearg): Ruleresult = {
    // The static variables of the current signature are the spec variables; dl_to_rg_lemma
    // receives them when it converts each lemma.
    val csig = devinfo.get_unitinfo.unitinfocursig
    val specvars = csig.xovlist
    if (!rulearg.emptyargp && !rulearg.fmaposargp) {
      if (!rulearg.ilvrglemmaargp) fail
      rulearg match {
        case IlvRglemmaarg(optspecinst_l, lemmaname_l, orig_lemma_l, inst_l, optspecinst_r, lemmaname_r, orig_lemma_r, inst_r, fpos1) =>
          // check if we have non-trivial substitutions
          if((inst_l.subst.isEmpty && !orig_lemma_l.free.isEmpty) || (inst_r.subst.isEmpty && !orig_lemma_r.free.isEmpty)) {
            // If an instantiation is empty while its lemma has free variables, the instantiations
            // are recomputed from the lemma names and sequents by
            // ilv_rg_apply_lemma_rule_given_lems.
            System.err.println("Warning: ilv_rg_apply_lemma_rule_arg called with empty substitution. Should not happen.")
            return ilv_rg_apply_lemma_rule_given_lems(check_unique_lemma)(seq0, goalinfo, testres, devinfo, optspecinst_l, lemmaname_l, orig_lemma_l, optspecinst_r, lemmaname_r, orig_lemma_r, fpos1)
          }
          // Moves the formula at fpos1 to the front of the succedent, so that phi is the
          // interleaving modality and delta holds the rest.
          val seq = ListFct.rotate_rule(List(fpos1), seq0).prem(1)
          val gamma = seq.ant
          val (phi :: delta) = seq.suc
          // The flattened program must start with the interleaving; the pattern match fails for
          // any other leading statement.
          val (par: IntPar) :: stmts = phi.prog.flatten_comp
          val (phi_call_l: Call, phi_call_r: Call) = (par.prog1, par.prog2)
          val phi_vl = phi.vl
          val phi_excs = phi.exceptions
          // Maps an expression to the equal entry of the goal's variable list by comparing its top
          // function variable; anything not found is returned unchanged.
          def mapToCallvl(elem: Expr): Expr = phi_vl.find(_ == elem.top_fctvar).getOrElse(elem)
          val phi_apl_l = phi_call_l.apl
          val phi_refout_l = phi_apl_l.avarparams ::: phi_apl_l.aoutparams

          val phi_apl_r = phi_call_r.apl
          val phi_refout_r = phi_apl_r.avarparams ::: phi_apl_r.aoutparams

          val xovs = seq.free
          val (seq_flexvars, seq_statvars) = xovs.partition(_.flexiblep)
          // Gives every flexible variable of the sequent a static partner. An antecedent equation
          // between a flexible and a static variable supplies that partner; all other flexible
          // variables get fresh statics. For example, with x = x0 in the antecedent and flexible
          // vars [x, y], the result is [x0, y1] with y1 fresh.
          val seq_newstatvars = {
            // pairs of flexible and static variables that are equal in the antecedent
            val flexstatpairs = seq.ant.flatMap({
              // Either orientation of the equation counts, and each pair is stored as (flexible,
              // static).
              case Eq(x:Xov, y:Xov) =>
                if(x.flexiblep && !y.flexiblep) List((x, y))
                else if(!x.flexiblep && y.flexiblep) List((y, x))
                else List()
              case _ => List()
            })
            // Only flexible variables that have no antecedent partner need fresh static variables.
            val restflexvars = detdifference(seq_flexvars, fsts(flexstatpairs))
            val newreststatvs = Variables.get_new_static_vars_if_needed(restflexvars, seq.allvars, seq.allvars, devinfo)
            seq_flexvars.map(x => {
              val ix = restflexvars.indexOf(x)
              // The find cannot miss here, because an index of -1 means x was removed as the first
              // component of some pair.
              if(ix == -1) flexstatpairs.find(p => p._1 == x).get._2
              else newreststatvs(ix)
            })
          }

          val post_mapping1 = (seq_flexvars zip seq_newstatvars)
          // lemma for left thread
          val Seq(orig_lem_pres0_l, orig_lem_phi0_l :: Nil) = orig_lemma_l

          // dl_to_rg_lemma converts the lemma's precondition and formula into rg form relative to
          // the current sequent and spec variables.
          val (lem_pres_l, lem_phi_l) = dl_to_rg_lemma(orig_lem_pres0_l, orig_lem_phi0_l, seq, specvars)
          val lemma_l = Seq(lem_pres_l, List(lem_phi_l))
          // The pattern also requires the lemma's call to name the same procedure as the goal's
          // left call.
          val Rgfma(lem_vl_l, lem_rely_l, lem_guar_l, lem_inv_l, lem_run_l, lem_call_l @ Call(phi_call_l.proc, lem_apl_l), lem_post_l, lem_especs_l) = lem_phi_l
          // The reference and output parameters of the lemma call are its possibly assigned
          // parameters; the substitution must send them to the goal's own ones.
          val lem_refout_l = el2xl(lem_apl_l.avarparams ::: lem_apl_l.aoutparams)

          // right thread
          val Seq(lem_pres0_r, lem_phi0_r :: Nil) = orig_lemma_r

          val (lem_pres_r, lem_phi_r) = dl_to_rg_lemma(lem_pres0_r, lem_phi0_r, seq, specvars)
          val lemma_r = Seq(lem_pres_r, List(lem_phi_r))
          val Rgfma(lem_vl_r, lem_rely_r, lem_guar_r, lem_inv_r, lem_run_r, lem_call_r @ Call(phi_call_r.proc, lem_apl_r), lem_post_r, lem_especs_r) = lem_phi_r
          val lem_refout_r = el2xl(lem_apl_r.avarparams ::: lem_apl_r.aoutparams)

          // assigned variables of the lemma calls must be contained in the variable list
          val asgButNotinVl = detdifference_eq(lem_call_l.asgv, lem_vl_l) ::: detdifference_eq(lem_call_r.asgv, lem_vl_r)
          // A lemma whose call may assign variables outside its own variable list cannot be used,
          // because its frame would say nothing about them.
          if (asgButNotinVl.nonEmpty)
            throw Usererror(Prettyprint.xformat("call of the lemma assigns variables ~A, but those are not in the variable list", asgButNotinVl))

          // left substitution
          val tysub_l = inst_l.tysubst
          // The substitution is split three ways: flexible reference/output parameters, the
          // remaining flexible frame variables, and static variables.
          val sub_l = inst_l.subst
          val (flexsub_l, statsub_l) = sub_l.partition(_._1.flexiblep)
          val (refoutsub_l, flexrestsub_l) = flexsub_l.partition(x => lem_refout_l.contains(x._1))
          // Every reference/output parameter of the lemma must have a substitution entry.
          val missingrefoutsubstvars_l = detdifference(lem_refout_l, refoutsub_l.keySet.toList)
          if (missingrefoutsubstvars_l.nonEmpty)
            throw Typeerror("Internal error: No substitution for reference/output parameters " + missingrefoutsubstvars_l.mkString(", "))
          // The lemma's and the goal's parameter lists are compared pairwise in order, so the k-th
          // reference/output parameter must map to the goal's k-th one.
          val illegalrefoutsubstvars_l = (lem_refout_l zip phi_refout_l).filter(x => refoutsub_l(x._1) != x._2)
          if (illegalrefoutsubstvars_l.nonEmpty)
            throw Typeerror("Internal error: Reference/output parameters of lemma are not substituted with the ones of the goal: " + fsts(illegalrefoutsubstvars_l).mkString(", "))
          // Frame variables of the lemma, that is its variable list minus its parameters, must be
          // replaced by flexible variables and not by arbitrary terms.
          val restlemvl_l_instvars = detdifference(lem_vl_l, lem_refout_l).map(flexsub_l(_))
          val illegalrestsubstvars_l = restlemvl_l_instvars.filterNot(x => x.xovp && x.flexiblep)
          if (illegalrestsubstvars_l.nonEmpty)
            throw Typeerror("Internal error: frame variables of lemma are not substituted with variables" + illegalrestsubstvars_l.mkString(", "))
          // Terms substituted for static lemma variables are rewritten so that flexible sequent
          // variables become their static partners.
          val adjstatsub_l = statsub_l.map(xt => xt._1 -> xt._2.repl(seq_flexvars, seq_newstatvars, true))
          val fullsub_l = flexsub_l ++ adjstatsub_l

          // right substitution
          val tysub_r = inst_r.tysubst
          val sub_r = inst_r.subst
          val (flexsub_r, statsub_r) = sub_r.partition(_._1.flexiblep)
          val (refoutsub_r, flexrestsub_r) = flexsub_r.partition(x => lem_refout_r.contains(x._1))
          val missingrefoutsubstvars_r = detdifference(lem_refout_r, refoutsub_r.keySet.toList)
          if (missingrefoutsubstvars_r.nonEmpty)
            throw Typeerror("Internal error: No substitution for reference/output parameters " + missingrefoutsubstvars_r.mkString(", "))
          // Same parameter-order check as for the left thread, against the right call's reference
          // and output parameters.
          val illegalrefoutsubstvars_r = (lem_refout_r zip phi_refout_r).filter(x => refoutsub_r(x._1) != x._2)
          if (illegalrefoutsubstvars_r.nonEmpty)
            throw Typeerror("Internal error: Reference/output parameters of lemma are not substituted with the ones of the goal: " + fsts(illegalrefoutsubstvars_r).mkString(", "))
          // Right-hand frame variables face the same rule: each must be replaced by a flexible
          // variable.
          val restlemvl_r_instvars = detdifference(lem_vl_r, lem_refout_r).map(flexsub_r(_))
          val illegalrestsubstvars_r = restlemvl_r_instvars.filterNot(x => x.xovp && x.flexiblep)
          if (illegalrestsubstvars_r.nonEmpty)
            throw Typeerror("Internal error: frame variables of lemma are not substituted with variables" + illegalrestsubstvars_r.mkString(", "))
          // Right-hand static substitutions are rewritten to static partners, as on the left.
          val adjstatsub_r = statsub_r.map(xt => xt._1 -> xt._2.repl(seq_flexvars, seq_newstatvars, true))
          val fullsub_r = flexsub_r ++ adjstatsub_r
          ???
      }
    }

    // determine modality to apply lemmas to
    val fpos = if (rulearg.emptyargp) new Fmapos(Rightloc, 1) else rulearg.thefmapos

    // Only succedent positions are handled, and the position must lie within the succedent.
    if (!fpos.theloc.rightlocp) throw Typeerror("apply ilv rg lemma not implemented for position in antecedent")
    if (fpos.thepos > seq0.suc.length) throw Typeerror("Internal error: position is larger than length of succedent in apply ilv rg lemma")

    // A position is accepted only if both calls of its interleaving have at least one lemma.
    val ilvrglems = get_all_ilvrglemmas_for_fma(seq0.suc(fpos.thepos-1), devinfo)
    if(ilvrglems.isEmpty) throw Typeerror("Internal error: no lemmas for given position in apply ilv rg lemma")

    // The lemma lists are returned as an Option, and .get is reached only after the isEmpty check
    // above.
    return ilv_rg_apply_lemma_rule_given_pos(check_unique_lemma)(seq0, goalinfo, testres, devinfo, fpos, ilvrglems.get._1, ilvrglems.get._2)
  }

  // Chooses one lemma per thread and hands both to ilv_rg_apply_lemma_rule_given_lems. A single
  // candidate is taken directly. Several candidates cause a failure when uniqueness is required,
  // and otherwise a button list from which the user picks.
  def ilv_rg_apply_lemma_rule_given_pos(check_unique_lemma: Boolean)
     (seq0: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, fpos: Fmapos, lemmas_l: List[(Lemmainfo0, Option[(String, String)])], lemmas_r: List[(Lemmainfo0, Option[(String, String)])]) : Ruleresult = {
    val sellemma_l =
      if(lemmas_l.size == 1) lemmas_l.head
      else if(check_unique_lemma) fail
      else {
        // Each button shows a lemma's name and goal sequent; the chosen (lemma, spec instance)
        // pair is returned.
        OutputFunctions.print_buttonlist_2(
            "Which lemma (left side) should be applied?",
            "The following lemmas are available:",
            for (lemma <- lemmas_l)
              yield (Prettyprint.xformat("~A:\n~A", lemma._1.lemmaname, lemma._1.lemmagoal.goalseq), lemma))
      }
    val sellemma_r =
      if(lemmas_r.size == 1) lemmas_r.head
      else if(check_unique_lemma) fail
      else {
        OutputFunctions.print_buttonlist_2(
            "Which lemma (right side) should be applied?",
            "The following lemmas are available:",
            for (lemma <- lemmas_r)
              yield (Prettyprint.xformat("~A:\n~A", lemma._1.lemmaname, lemma._1.lemmagoal.goalseq), lemma))
      }
    // The lemma's sequent is passed as thelemma, and the optional spec/instance pair tells a
    // spec-instance lemma apart from a unit lemma.
    ilv_rg_apply_lemma_rule_given_lems(check_unique_lemma)(seq0, goalinfo, testres, devinfo, sellemma_l._2, sellemma_l._1.lemmaname, sellemma_l._1.thelemma, sellemma_r._2, sellemma_r._1.lemmaname, sellemma_r._1.thelemma, fpos)
  }

  // Builds the rule result. The argument may fix the position, preselect lemmas and supply
  // substitutions. The goal formula phi and both lemmas are then instantiated into these premises:
  // the two lemma goals, precondition/invariant entry, cross guarantee-implies-rely, reflexivity,
  // transitivity, stability of posts and preconditions, overall rely, guarantee, invariant, an
  // optional run premise for diamonds, the continuation after the calls, and one premise per
  // exception specification.
  def ilv_rg_apply_lemma_rule_arg(check_unique_lemma: Boolean)
                             (seq0: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, rulearg: Rulearg): Ruleresult = {
    val csig = devinfo.get_unitinfo.unitinfocursig
    val specvars = csig.xovlist
    // Turns a sequent with primed formulas into a static one using the spec variables; trivial
    // parts are dropped unless removetrivial is false.
    def static_seq(seq: Seq, removetrivial: Boolean = true): Seq = MakeStaticSeq.static_seq_specvars_step(seq, specvars, removetrivial)
    // determine modalities to apply lemma to
    val (fpos, preselected_lemma_l, preselected_lemma_r, given_subst_l, given_subst_r) = rulearg match {
      // A rewrite argument fixes only the left lemma and left substitution; the right side is
      // still looked up and instantiated interactively or uniquely.
      case fmaposarg: Fmaposarg => (fmaposarg.thefmapos, None, None, None, None)
      case rewritearg: Rewritearg => (new Fmapos(Rightloc,1), Some((rewritearg.rewriteoptspecinst, rewritearg.rewritelemmaname)), None, Some(rewritearg.rewriteinst.to_substlist), None)
      case IlvRglemmaarg(optspecinst_l, lemmaname_l, _, inst_l, optspecinst_r, lemmaname_r, _, inst_r, fpos1) => (fpos1, Some((optspecinst_l, lemmaname_l)), Some((optspecinst_r, lemmaname_r)), Some(inst_l.to_substlist), Some(inst_r.to_substlist))
      case _ =>  (new Fmapos(Rightloc,1), None, None, None, None)
    }
    // Rotation brings the chosen succedent formula to the front, so phi is the interleaving
    // modality and delta is the rest of the succedent.
    val seq = ListFct.rotate_rule(List(fpos), seq0).prem(1)
    val gamma = seq.ant
    val (phi :: delta) = seq.suc
    // The program must begin with the interleaving of two calls; the remaining statements are not
    // needed here.
    val (par: IntPar) :: stmts = phi.prog.flatten_comp
    val (phi_call_l: Call, phi_call_r: Call) = (par.prog1, par.prog2)
    val ilvType = GlobalSig.unit_type
    val phi_vl = phi.vl
    val phi_excs = phi.exceptions

    // Maps an expression back to the element of phi's variable list that equals its top function
    // variable; elements not found are returned unchanged.
    def mapToCallvl(elem: Expr): Expr = phi_vl.find(_ == elem.top_fctvar).getOrElse(elem)

    // Rely formulas relate primed to double-primed states and mention no unprimed variable.
    def isRely(fma: Expr) = fma.plfmap && fma.unprimedvars.isEmpty && fma.primedvars.nonEmpty && fma.dprimedvars.nonEmpty
    // Guarantee formulas relate unprimed to primed variables and mention no double-primed
    // variable.
    def isGuar(fma: Expr) = fma.plfmap && fma.unprimedvars.nonEmpty && fma.primedvars.nonEmpty && fma.dprimedvars.isEmpty
    // Invariants mention only unprimed variables.
    def isInv(fma: Expr) = fma.plfmap && fma.unprimedvars.nonEmpty && fma.primedvars.isEmpty && fma.dprimedvars.isEmpty

    // find matching lemma
    val lemmas_l = getRgLemmaForCall(phi_call_l, devinfo, phi.rgdiap)
    // A preselected lemma must match both spec instance and name, or the rule fails; otherwise the
    // lemma is chosen uniquely or by the user.
    val (lemmainfo_l, specinstopt_l) =
      preselected_lemma_l match {
        case Some((specinst_l, lemmaname_l)) =>
          // Both the spec instance option and the lemma name must match; an unknown lemma makes
          // the rule fail.
          lemmas_l.find { case (lemmainfo, lemspecinst) => lemspecinst == specinst_l && lemmainfo.lemmaname == lemmaname_l }.getOrElse(fail)
        case None =>
          if(lemmas_l.size == 1) lemmas_l.head
          else if(check_unique_lemma) fail
          else {
            OutputFunctions.print_buttonlist_2(
              "Which lemma (left side) should be applied?",
              "The following lemmas are available:",
              for (lemma <- lemmas_l)
                yield (Prettyprint.xformat("~A:\n~A", lemma._1.lemmaname, lemma._1.lemmagoal.goalseq), lemma))
          }
      }

    // The right call is matched independently of the left one and may use a different lemma.
    val lemmas_r = getRgLemmaForCall(phi_call_r, devinfo, phi.rgdiap)
    val (lemmainfo_r, specinstopt_r) =
      preselected_lemma_r match {
        case Some((specinst_r, lemmaname_r)) =>
          lemmas_r.find { case (lemmainfo, lemspecinst) => lemspecinst == specinst_r && lemmainfo.lemmaname == lemmaname_r }.getOrElse(fail)
        case None =>
          if(lemmas_r.size == 1) lemmas_r.head
          else if(check_unique_lemma) fail
          else {
            OutputFunctions.print_buttonlist_2(
              "Which lemma (right side) should be applied?",
              "The following lemmas are available:",
              for (lemma <- lemmas_r)
                yield (Prettyprint.xformat("~A:\n~A", lemma._1.lemmaname, lemma._1.lemmagoal.goalseq), lemma))
          }
      }

    // lemma for left thread
    val orig_lemma_l @ Seq(orig_lem_pres0_l, orig_lem_phi0_l :: Nil) = lemmainfo_l.lemmagoal.goalseq

    // The lemma sequent must have exactly one succedent formula, or the destructuring pattern
    // fails.
    val (lem_pres_l, lem_phi_l) = dl_to_rg_lemma(orig_lem_pres0_l, orig_lem_phi0_l, seq, specvars)
    val lemma_l = Seq(lem_pres_l, List(lem_phi_l))
    // The lemma's call must call the same procedure as the goal's left call; its actual parameters
    // are bound as lem_apl_l.
    val Rgfma(lem_vl_l, lem_rely_l, lem_guar_l, lem_inv_l, lem_run_l, lem_call_l @ Call(phi_call_l.proc, lem_apl_l), lem_post_l, lem_especs_l) = lem_phi_l

    // right thread
    val orig_lemma_r @ Seq(orig_lem_pres0_r, orig_lem_phi0_r :: Nil) = lemmainfo_r.lemmagoal.goalseq

    val (lem_pres_r, lem_phi_r) = dl_to_rg_lemma(orig_lem_pres0_r, orig_lem_phi0_r, seq, specvars)
    val lemma_r = Seq(lem_pres_r, List(lem_phi_r))
    val Rgfma(lem_vl_r, lem_rely_r, lem_guar_r, lem_inv_r, lem_run_r, lem_call_r @ Call(phi_call_r.proc, lem_apl_r), lem_post_r, lem_especs_r) = lem_phi_r

    // Interactive substitution input is offered only when uniqueness is not enforced, that is
    // outside automatic application.
    val allow_user_input = !check_unique_lemma

    // left thread
    val ((subst_l, subst_basic_l, subst_eqs_l), additional_pre_l) =
       // Returns the full substitution, its basic part, its equation part and extra preconditions;
       // only the equation terms are remapped later for the continuation premise.
       get_call_lemma_subst(seq, phi_vl, Nil, phi_call_l, lem_vl_l, lem_apl_l, lem_pres_l, lemma_l,
                            lemmainfo_l.lemmaname, goalinfo, devinfo, given_subst_l, "Apply Itl RG lemma (left)", allow_user_input)

    // right thread
    val ((subst_r, subst_basic_r, subst_eqs_r), additional_pre_r) =
       get_call_lemma_subst(seq, phi_vl, Nil, phi_call_r, lem_vl_r, lem_apl_r, lem_pres_r, lemma_r,
                            lemmainfo_r.lemmaname, goalinfo, devinfo, given_subst_r, "Apply Itl RG lemma (right)", allow_user_input)

    // Substitution is applied to variable and term lists in parallel; the two Boolean flags are
    // passed the same way for every substitution in this method.
    def substitute_l(e: Expr) : Expr = e.subst(subst_l.suvarlist, subst_l.sutermlist, true, false)
    def substitute_r(e: Expr) : Expr = e.subst(subst_r.suvarlist, subst_r.sutermlist, true, false)

    // 1. assigned variables of the lemma calls must be contained in the variable list
    val asgButNotinVl = detdifference_eq(lem_call_l.asgv, lem_vl_l) ::: detdifference_eq(lem_call_r.asgv, lem_vl_r)
    // Both lemma calls are checked in one list, so the error message names offending variables
    // from either side.
    if (asgButNotinVl.nonEmpty)
      throw Usererror(Prettyprint.xformat("call of the lemma assigns variables ~A, but those are not in the variable list", asgButNotinVl))

    // The lemma variable lists are instantiated and mapped back to entries of phi's variable list.
    val inst_lem_vl_l = lem_vl_l map (substitute_l(_)) map mapToCallvl
    val inst_lem_vl_r = lem_vl_r map (substitute_r(_)) map mapToCallvl

    // phi_vlrest holds goal variables outside both instantiated lemma frames. Fresh statics are
    // created for them, and each lemma guarantee is strengthened so that they stay unchanged in a
    // step.
    val phi_vlrest = detdifference_eq(phi_vl, detunion_eq(inst_lem_vl_l,inst_lem_vl_r))
    val phi_vlrest_static = Variables.get_new_static_vars_if_needed(phi_vlrest, phi.allvars, phi.allvars, devinfo)


    val phi_vlrest_eqs = (phi_vlrest zip phi_vlrest_static) map (vs => Eq(vs._1, vs._2))

    // different for each thread
    val phi_vlrest_guar_unchanged_eqs = phi_vlrest map (v => Eq(v,mkprime(v)))

    // 2. instantiate the lemma
    val inst_lem_pres_l = mk_t_f_conjunction(lem_pres_l.map(substitute_l) ::: additional_pre_l)
    val inst_lem_rely_l = substitute_l(lem_rely_l)
    // The guarantee of each thread gets v = v' for every variable outside both lemma frames, so
    // neither thread is allowed to touch those variables.
    val inst_lem_guar_l = mk_t_f_conjunction(substitute_l(lem_guar_l) :: phi_vlrest_guar_unchanged_eqs)
    val inst_lem_inv_l = substitute_l(lem_inv_l)
    val inst_lem_run_l = lem_run_l map substitute_l
    val inst_lem_post_l = substitute_l(lem_post_l)

    val inst_lem_pres_r = mk_t_f_conjunction(lem_pres_r.map(substitute_r) ::: additional_pre_r)
    val inst_lem_rely_r = substitute_r(lem_rely_r)
    val inst_lem_guar_r = mk_t_f_conjunction(substitute_r(lem_guar_r) :: phi_vlrest_guar_unchanged_eqs)
    val inst_lem_inv_r = substitute_r(lem_inv_r)
    val inst_lem_run_r = lem_run_r map substitute_r
    val inst_lem_post_r = substitute_r(lem_post_r)

    // set variables which are not changed by neither call to equal
    // different for each thread
    val unchanged_call_l = detdifference_eq(phi.vl, phi_call_l.asgv)
    val unchanged_call_r = detdifference_eq(phi.vl, phi_call_r.asgv)
    val unchanged_call = detintersection_eq(unchanged_call_l, unchanged_call_r)
    // Each thread's full guarantee is later strengthened by x' = x for the variables its own call
    // never assigns.
    val unchanged_call_eqs_l = unchanged_call_l map (v => Eq(Prime(v),v))
    val unchanged_call_eqs_r = unchanged_call_r map (v => Eq(Prime(v),v))
    val unchanged_call_eqs = unchanged_call map (v => Eq(Prime(v),v))

    // different for each thread
    val inst_lem_fullguar_l = mk_t_f_conjunction(substitute_l(lem_phi_l.fullguar_t_f) :: unchanged_call_eqs_l)
    // The rely is only instantiated; unlike the guarantee, it gets no unchanged equations.
    val inst_lem_fullrely_l = substitute_l(lem_phi_l.fullrely_t_f)

    // different for each thread
    val inst_lem_fullguar_r = mk_t_f_conjunction(substitute_r(lem_phi_r.fullguar_t_f) :: unchanged_call_eqs_r)
    val inst_lem_fullrely_r = substitute_r(lem_phi_r.fullrely_t_f)

    val inst_lem_varp_l = lem_call_l.apl.avarparams.map(substitute_l)
    val inst_lem_outp_l = lem_call_l.apl.aoutparams.map(substitute_l)
    val inst_lem_varp_r = lem_call_r.apl.avarparams.map(substitute_r)
    val inst_lem_outp_r = lem_call_r.apl.aoutparams.map(substitute_r)
    // After substitution, every in/out parameter of both lemmas must appear in phi's variable
    // list, or a Usererror names the missing ones.
    val both_inst_lem_ioparms = inst_lem_varp_l ++ inst_lem_outp_l ++ inst_lem_varp_r ++ inst_lem_outp_r

    val missing = detdifference(both_inst_lem_ioparms map mapToCallvl, phi.vl)
    if(!missing.isEmpty) throw Usererror(Prettyprint.xformat("variable list of sequence is missing the (substituted) variables ~A of the lemma", missing))

    // make sure variables are really fresh
    // different for each thread

    val (inst_lem_vars, inst_lem_staticvars)  = distinct_eq(lem_phi_l.allvars.map(substitute_l(_)).flatMap(_.vars) ::: lem_phi_r.allvars.map(substitute_r(_)).flatMap(_.vars)).partition(_.flexiblep)
    // Two sets of fresh statics are created; the second avoids the first because vars0 is added to
    // the names to avoid. vars0 and vars1 then stand for a step's start and end states.
    val inst_lem_vars0 = DefNewSig.new_static_xov_list(inst_lem_vars,specvars,inst_lem_staticvars)
    val inst_lem_vars1 = DefNewSig.new_static_xov_list(inst_lem_vars,specvars,inst_lem_staticvars ::: inst_lem_vars0)

    val phi_inv = phi.inv

    // Primed and double-primed copies of each invariant are used as hypotheses about the states
    // around an environment step.
    val inst_lem_invp_l = inst_lem_inv_l.prime_plfma
    val inst_lem_invd_l = inst_lem_inv_l.dprime_plfma
    val inst_lem_invp_r = inst_lem_inv_r.prime_plfma
    val inst_lem_invd_r = inst_lem_inv_r.dprime_plfma

    // get rely, guarantee and invariant formulas from the always formulas in gamma
    val alwaysfmas = gamma.filterType[Alw].map(_.fma).flatMap(_.split_conjunction)
    // Only conjuncts of always formulas in the antecedent are classified; a rely may also occur
    // guarded by "not last step".
    val always_rely0 = alwaysfmas.filter(isRely)
    val always_rely1 = alwaysfmas.collect {
          case Imp(Neg(Laststep), fma) if isRely(fma) => fma
      }
    val always_guar = alwaysfmas.filter(isGuar)
    val always_inv = alwaysfmas.filter(isInv)

    // make full rely an reflexive and transitive predicate
    val (phi_rely_nounprimed, countdownvs) = phi.fullrely_nounprimed_t_f
    // Variables that unchangedEnv finds in the antecedent are stated as x'' = x', so the
    // environment leaves them alone.
    val unchanged = unchangedEnv(gamma) map (x => Eq(Dprime(x),Prime(x)))
    // The antecedent invariants, stated as kept by an environment step: if they hold before the
    // step, they hold after it.
    val alwaysInvRelyStep = mk_t_f_imp(mk_t_f_conjunction(always_inv).prime_plfma, mk_t_f_conjunction(always_inv).dprime_plfma)
    // Duplicates are removed before the conjunction, because the antecedent may repeat formulas
    // that are already in phi's rely.
    val phi_fullrely = mk_t_f_conjunction((phi.fullrely_t_f :: alwaysInvRelyStep :: always_rely0 ++ always_rely1 ++ unchanged).distinct)
    // This rely variant contains no unprimed variables; it feeds the reflexive-transitive closure
    // of the continuation premise.
    val phi_fullrely_nounprimed = mk_t_f_conjunction((phi_rely_nounprimed :: always_rely0 ++ always_rely1 ++ unchanged).distinct)

    // The overall guarantee also allows every variable that neither call assigns to stay
    // unchanged.
    val phi_fullguar = mk_t_f_conjunction(phi.fullguar_t_f :: always_guar ++ unchanged_call.map(x => Eq(Prime(x),x)))

    // Proc J
    val pre_inv_elems = mk_t_f_conjunction(List(inst_lem_pres_l, inst_lem_inv_l, inst_lem_pres_r, inst_lem_inv_r))
    // Under the assumption that variables assigned by neither call stay unchanged, the goal
    // context must give both lemma preconditions and invariants.
    val prem2_pre_inv_prem = Seq(gamma, mk_t_f_imp(Alw(mk_conjunction(unchanged_call_eqs)), pre_inv_elems) :: delta)

    // Proc G
    ///// Guarantee imp rely

    // different for each thread

    val gr_guar_mapping = (Blocked, GlobalSig.false_op) :: (inst_lem_vars zip inst_lem_vars0) ++ make_prime_mapping(inst_lem_vars, inst_lem_vars1)

    // In the guarantee, x becomes vars0 and x' becomes vars1, and Blocked becomes false. The rely
    // mapping sends x' to vars0 and x'' to vars1, so one thread's guarantee step and the other's
    // rely step describe the same vars0 to vars1 step.
    val gr_inst_lem_guar_l = inst_lem_fullguar_l.mapping_apply_expr(gr_guar_mapping)
    val gr_inst_lem_inv_l = inst_lem_inv_l.mapping_apply_expr(gr_guar_mapping)
    val gr_inst_lem_guar_r = inst_lem_fullguar_r.mapping_apply_expr(gr_guar_mapping)
    val gr_inst_lem_inv_r = inst_lem_inv_r.mapping_apply_expr(gr_guar_mapping)

    val gr_rely_mapping = make_prime_mapping(inst_lem_vars, inst_lem_vars0) ++ make_dprime_mapping(inst_lem_vars, inst_lem_vars1)

    val gr_inst_lem_fullrely_l = inst_lem_fullrely_l.mapping_apply_expr(gr_rely_mapping)
    val gr_inst_lem_fullrely_r = inst_lem_fullrely_r.mapping_apply_expr(gr_rely_mapping)

    // Cross premises: the left invariant and guarantee must imply the right rely, and vice versa.
    val prem2_g_r_l = Seq(Nil, List(mk_t_f_imp(mk_t_f_con(gr_inst_lem_inv_l, gr_inst_lem_guar_l), gr_inst_lem_fullrely_r)))
    val prem2_g_r_r = Seq(Nil, List(mk_t_f_imp(mk_t_f_con(gr_inst_lem_inv_r, gr_inst_lem_guar_r), gr_inst_lem_fullrely_l)))

    // Proof obligations from PredLogicPOs that each guarantee is reflexive and each rely is
    // transitive, relative to the thread's invariant.
    val prem2_g_refl_l = PredLogicPOs.predicateReflexivePO(inst_lem_guar_l, List(inst_lem_inv_l), specvars)
    val prem2_g_refl_r = PredLogicPOs.predicateReflexivePO(inst_lem_guar_r, List(inst_lem_inv_r), specvars)
    
    val prem2_r_trans_l = PredLogicPOs.predicateTransitivePO(inst_lem_rely_l, List(inst_lem_inv_l), specvars)
    val prem2_r_trans_r = PredLogicPOs.predicateTransitivePO(inst_lem_rely_r, List(inst_lem_inv_r), specvars)

    ///// rely po
    val rpo_rely_mapping = make_prime_mapping(inst_lem_vars, inst_lem_vars0) ++ make_dprime_mapping(inst_lem_vars, inst_lem_vars1)
    // The rely step from vars0 to vars1 is taken together with the primed invariant at vars0.
    val rpo_inst_lem_rely_l = mk_t_f_con(inst_lem_invp_l.mapping_apply_expr(rpo_rely_mapping), inst_lem_fullrely_l.mapping_apply_expr(rpo_rely_mapping))
    val rpo_inst_lem_rely_r = mk_t_f_con(inst_lem_invp_r.mapping_apply_expr(rpo_rely_mapping), inst_lem_fullrely_r.mapping_apply_expr(rpo_rely_mapping))

    // The post with unprimed variables renamed to vars0 describes the state before the rely step;
    // renamed to vars1, it describes the state after it.
    val rpo_post_mapping = inst_lem_vars zip inst_lem_vars0
    val rpo_inst_lem_post_l = inst_lem_post_l.mapping_apply_expr(rpo_post_mapping)
    val rpo_inst_lem_post_r = inst_lem_post_r.mapping_apply_expr(rpo_post_mapping)

    val rpo_post_mapping0 = inst_lem_vars zip inst_lem_vars1
    val rpo_inst_lem_post0_l = inst_lem_post_l.mapping_apply_expr(rpo_post_mapping0)
    val rpo_inst_lem_post0_r = inst_lem_post_r.mapping_apply_expr(rpo_post_mapping0)

    // Stability: post(vars0) together with a rely step from vars0 to vars1 must give post(vars1),
    // for each thread separately.
    val prem2_rely_po_l = Seq(Nil, List(mk_t_f_imp(mk_t_f_con(rpo_inst_lem_rely_l, rpo_inst_lem_post_l), rpo_inst_lem_post0_l)))
    val prem2_rely_po_r = Seq(Nil, List(mk_t_f_imp(mk_t_f_con(rpo_inst_lem_rely_r, rpo_inst_lem_post_r), rpo_inst_lem_post0_r)))

    ///// rely pres
    val rpr_rely_mapping = make_prime_mapping(inst_lem_vars, inst_lem_vars0) ++ make_dprime_mapping(inst_lem_vars, inst_lem_vars1)
    // Same rely step and mappings as for the post obligations, now applied to the preconditions.
    val rpr_inst_lem_rely_l = mk_t_f_con(inst_lem_invp_l.mapping_apply_expr(rpr_rely_mapping), inst_lem_fullrely_l.mapping_apply_expr(rpr_rely_mapping))
    val rpr_inst_lem_rely_r = mk_t_f_con(inst_lem_invp_r.mapping_apply_expr(rpr_rely_mapping), inst_lem_fullrely_r.mapping_apply_expr(rpr_rely_mapping))

    // The precondition at vars0 must still hold at vars1 after a rely step.
    val rpr_pre_mapping = inst_lem_vars zip inst_lem_vars0
    val rpr_inst_lem_pre_l = inst_lem_pres_l.mapping_apply_expr(rpr_pre_mapping)
    val rpr_inst_lem_pre_r = inst_lem_pres_r.mapping_apply_expr(rpr_pre_mapping)

    val rpr_pre_mapping0 = inst_lem_vars zip inst_lem_vars1
    val rpr_inst_lem_pre0_l = inst_lem_pres_l.mapping_apply_expr(rpr_pre_mapping0)
    val rpr_inst_lem_pre0_r = inst_lem_pres_r.mapping_apply_expr(rpr_pre_mapping0)

    // Both preconditions must be stable under their own thread's rely.
    val prem2_rely_pr_l = Seq(Nil, List(mk_t_f_imp(mk_t_f_con(rpr_inst_lem_rely_l, rpr_inst_lem_pre_l), rpr_inst_lem_pre0_l)))
    val prem2_rely_pr_r = Seq(Nil, List(mk_t_f_imp(mk_t_f_con(rpr_inst_lem_rely_r, rpr_inst_lem_pre_r), rpr_inst_lem_pre0_r)))

    // Proc 2
    val both_inst_lem_fullrely = mk_t_f_con(inst_lem_fullrely_l, inst_lem_fullrely_r)
    // A step of the interleaving comes from either thread, so the two guarantees are combined
    // disjunctively; this is the hypothesis of the overall guarantee premise built next.
    val both_inst_lem_fullguar = mk_t_f_dis(inst_lem_fullguar_l, inst_lem_fullguar_r)
    // Both lemma invariants together; this is a hypothesis in the guarantee and invariant
    // premises.
    val both_inst_lem_inv = mk_t_f_con(inst_lem_inv_l, inst_lem_inv_r)
    // Primed and double-primed copies of both invariants, assumed around an environment step in
    // the premise that phi's full rely implies both lemma relies.
    val both_inst_lem_invpd = mk_t_f_conjunction(List(inst_lem_invp_l, inst_lem_invd_l, inst_lem_invp_r, inst_lem_invd_r))

    ///// Phi -> Psi
    val prem3_rely_prem = static_seq(Seq(gamma.map(x => Decompose.restrict_phi_postfixstep(x, true)),
                                         mk_t_f_imp(mk_t_f_conjunction(List(phi_inv.prime_plfma, phi_fullrely, both_inst_lem_invpd)), both_inst_lem_fullrely) ::
                                         delta.map(x => Decompose.restrict_phi_postfixstep(x, false))), false)

    ///// Psi -> Phi
    val prem3_guar_prem = static_seq(Seq(gamma.map(x => Decompose.restrict_phi_postfixstep(x, true)),
                                         mk_t_f_imp(mk_t_f_con(both_inst_lem_inv, both_inst_lem_fullguar), phi_fullguar) ::
                                         delta.map(x => Decompose.restrict_phi_postfixstep(x, false))), false)

    // Under the unchanged-variable assumption, both lemma invariants together must imply phi's
    // invariant.
    val prem3_inv_prem = Seq(gamma, mk_t_f_imp(mk_t_f_con(Alw(mk_conjunction(unchanged_call_eqs)), both_inst_lem_inv), phi_inv) :: delta)

    // proc 3
    val phi_optrun =
      // Only diamond formulas have a run condition that the lemmas must meet.
      if (phi.rgdiap) Some(phi.run)
      else None
    val prem3_run_prem : Option[Seq] = phi_optrun map { phi_run =>
      // A lemma without a run condition counts as true, so the premise then holds trivially.
      val both_inst_lem_run = mk_t_f_dis(
        inst_lem_run_l getOrElse GlobalSig.true_op,
        inst_lem_run_r getOrElse GlobalSig.true_op)
      // The run condition and invariant of phi must give the run condition of at least one thread.
      Seq(Nil, List(mk_t_f_imp(mk_t_f_con(phi_run, phi_inv), both_inst_lem_run)))
    }

    ///// subproof
    val post_flexvars = seq.free.filter(_.flexiblep)
    // post_mapping sends each flexible x to a fresh static x0 and x' to x. For example, with x
    // mapped to x0, a primed formula x' = x + 1 becomes x = x0 + 1, which speaks of the state
    // after the calls.
    val post_pats = seq.vars
    // The fresh names also avoid the statics created for the frame remainder.
    val post_unprimedxovs = Variables.get_new_static_vars_if_needed(post_flexvars, post_pats, post_pats ::: phi_vlrest_static, devinfo)
    val post_mapping = Primitive.FlatMap2((flex:Xov,xov:Xov) => List((flex,xov),(Prime(flex), flex)),post_flexvars,post_unprimedxovs)

    // Predicate-logic conjuncts of the antecedent and of the negated rest succedent describe the
    // state before the calls.
    val gpre0list = ((gamma ::: delta.map(mkneg)) flatMap (_.split_conjunction)).filter(_.plfmap)
    // Frame-remainder variables are first replaced by their statics, and then all other flexible
    // variables through post_mapping.
    val gpre0_subst = mk_t_f_conjunction(gpre0list map (_.mapping_apply_expr(phi_vlrest zip phi_vlrest_static).mapping_apply_expr(post_mapping)))
    // Builds equations only for entries whose left element is a frame-remainder variable, and then
    // passes the conjunction through post_mapping.
    val gpost_eqs = mk_t_f_conjunction(post_mapping flatMap { case (elem, t) =>
      elem match {
        case xov: Xov if phi_vlrest contains xov => List(mkeq(xov, t))
        case _ => List()
      }
    }) mapping_apply_expr post_mapping
    // The closure of environment rely steps and thread guarantee steps relates the states before
    // and after the interleaving.
    val rgstep = strongest_reflexive_transitive_union(phi_fullrely_nounprimed, both_inst_lem_fullguar)
    // A countdown variable must not increase along those steps: x' <= x for each one.
    val rgstepandcountdownind = if(countdownvs.nonEmpty) mkcon(mk_conjunction(countdownvs.map(x => Ap(GlobalSig.nat_lesseq_op, List(Prime(x), x)))), rgstep) else rgstep
    // Renaming with post_mapping turns the primed end state into current variables and the start
    // state into statics.
    val transitiveRG = rgstepandcountdownind.mapping_apply_expr(post_mapping)
    val indhyppos = if(goalinfo.indhypp) seq.get_indhyppos(goalinfo) else 0

    // Only the equation part of each substitution is remapped to pre-state statics; the basic part
    // is appended unchanged.
    val new_subst_eqs_l = new Substlist(subst_eqs_l.suvarlist, subst_eqs_l.sutermlist map (x => x.mapping_apply_expr(post_mapping)))
    val new_subst_l = subst_basic_l.append(new_subst_eqs_l)
    // Post and invariant are instantiated again with this remapped substitution, not with
    // substitute_l.
    val new_inst_lem_post_l = lem_post_l.subst(new_subst_l.suvarlist, new_subst_l.sutermlist, true, false)
    val new_inst_lem_inv_l = lem_inv_l.subst(new_subst_l.suvarlist, new_subst_l.sutermlist, true, false)

    val new_subst_eqs_r = new Substlist(subst_eqs_r.suvarlist, subst_eqs_r.sutermlist map (x => x.mapping_apply_expr(post_mapping)))
    val new_subst_r = subst_basic_r.append(new_subst_eqs_r)
    val new_inst_lem_post_r = lem_post_r.subst(new_subst_r.suvarlist, new_subst_r.sutermlist, true, false)
    val new_inst_lem_inv_r = lem_inv_r.subst(new_subst_r.suvarlist, new_subst_r.sutermlist, true, false)

    val both_inst_lem_post = mk_t_f_con(new_inst_lem_post_l, new_inst_lem_post_r)
    val new_both_inst_lem_inv = mk_t_f_con(new_inst_lem_inv_l, new_inst_lem_inv_r)

    // The state knowledge available after both calls: frame equations, the pre-state context, both
    // instantiated invariants and phi's invariant.
    val gpost_gpre = mk_t_f_conjunction(List(gpost_eqs, gpre0_subst, new_both_inst_lem_inv, phi_inv))
    // When definedness is on, the final step must also be one without a pending exception before
    // phi's formula has to hold.
    val gpost_final_fma = Imp((if (GlobalOptions.tlwithdefinedness) Con(Laststep, Neg(new LastExc(None))) else Laststep), phi.fma)
    // repl_leading_stm_phi removes the interleaving from phi; if that fails, the orl fallback is
    // this last-step formula.
    val newrgfma = orl(phi.repl_leading_stm_phi(None, true), gpost_final_fma)
    // Both posts, the rely/guarantee closure and the post-state knowledge must give the remaining
    // modality.
    val new_phi = mk_t_f_imp(mk_t_f_conjunction(List(both_inst_lem_post, transitiveRG, gpost_gpre)), newrgfma)
    val new_seq = Seq(gamma, new_phi :: delta)

    // The new formula is first in the succedent, and restrict_sucpos_seq restricts the sequent
    // with post_flexvars mapped to their fresh statics.
    val prem3_call_prem = restrict_sucpos_seq(1, new_phi, new_seq, indhyppos, Decompose.restrict_phi_postfix_gen(Some((post_flexvars, post_unprimedxovs))))

    // proc 5
    val prems5_especprems = {
      // Exception premises exist only when definedness is on.
      if (!GlobalOptions.tlwithdefinedness) Nil
      else {
        // For each exception specification of a lemma, its condition leads to phi with the
        // interleaving replaced by a throw of that exception.
        var especprems1 = lem_especs_l flatMap {
          case OpExceptionSpecification(op, fma) => List(mk_t_f_imp(mk_t_f_conjunction(List(substitute_l(fma), transitiveRG, gpost_gpre)), phi.repl_leading_stm_phi(Some(Throw0(op, ilvType)), false)))
          case _ => Nil
        }
        var especprems2 = lem_especs_r flatMap {
          case OpExceptionSpecification(op, fma) => List(mk_t_f_imp(mk_t_f_conjunction(List(substitute_r(fma), transitiveRG, gpost_gpre)), phi.repl_leading_stm_phi(Some(Throw0(op, ilvType)), false)))
          case _ => Nil
        }
        val prems5 : List[Expr] = especprems1 ::: especprems2
        // use the same split as above
        prems5 map (fma => {
          // Each exception premise gets the same restriction as the continuation premise.
          val seq = Seq(gamma, fma :: delta)
          restrict_sucpos_seq(1, fma, seq, indhyppos, Decompose.restrict_phi_postfix_gen(Some((post_flexvars, post_unprimedxovs))))})
      }
    }

    // if lemmaname is a rewrite lemma construct a use lemma goalinfo
    val lemma_gtypeinfo_l = specinstopt_l match {
      // Lemmas from a spec instance get a goal type that records the substitution and the
      // instance; unit lemmas are recorded by name only.
      case Some((specname, instname)) => new Pllemmagoaltypeinfo(lemma_l, subst_l, specname, instname, lemmainfo_l.lemmaname)
      case None => new Lemmagoaltypeinfo(lemmainfo_l.lemmaname)
    }
    val lemma_ginfo_l = Goalinfo.default_goalinfo.setGoaltypeinfo(lemma_gtypeinfo_l)
    val lemma_gtypeinfo_r = specinstopt_r match {
      case Some((specname, instname)) => new Pllemmagoaltypeinfo(lemma_r, subst_r, specname, instname, lemmainfo_r.lemmaname)
      case None => new Lemmagoaltypeinfo(lemmainfo_r.lemmaname)
    }
    // Lemma goals keep fromrule 0 and 1, in the same order as their places in allprems.
    val lemma_ginfo_r = Goalinfo.default_goalinfo.setGoaltypeinfo(lemma_gtypeinfo_r).setFromrule(1)


    // Goal info for premises with an empty antecedent and a single succedent formula: formula and
    // induction infos are reset.
    val relguarginfo = goalinfo.setAntfmainfos(List()).setSucfmainfos(List(Fmainfo.default_fmainfo(false))).setIndhypinfos(List())
    // The order of premises must match the order of the goal infos built next; only the diamond
    // case includes the run premise.
    val allprems = orig_lemma_l::orig_lemma_r::prem2_pre_inv_prem::prem2_g_r_l::prem2_g_r_r:: prem2_g_refl_l :: prem2_g_refl_r :: prem2_r_trans_l :: prem2_r_trans_r :: prem2_rely_po_l :: prem2_rely_po_r :: prem2_rely_pr_l :: prem2_rely_pr_r ::
                   prem3_rely_prem :: prem3_guar_prem :: prem3_inv_prem :: prem3_run_prem.toList ::: prem3_call_prem :: prems5_especprems

    // Diamond case: 18 infos, fromrule 0 to 17, with the run premise at 16 and the continuation at
    // 17.
    val allginfos_dia = List(lemma_ginfo_l, lemma_ginfo_r, goalinfo.setFromrule(2),
                             relguarginfo.setFromrule(3), relguarginfo.setFromrule(4), relguarginfo.setFromrule(5), relguarginfo.setFromrule(6),
                             relguarginfo.setFromrule(7), relguarginfo.setFromrule(8), relguarginfo.setFromrule(9), relguarginfo.setFromrule(10),
                             relguarginfo.setFromrule(11), relguarginfo.setFromrule(12),
                             goalinfo.setFromrule(13), goalinfo.setFromrule(14), goalinfo.setFromrule(15),
                             relguarginfo.setFromrule(16), goalinfo.setFromrule(17))
    // Box case: 17 infos; with no run premise, the continuation gets fromrule 16.
    val allginfos_box = List(lemma_ginfo_l, lemma_ginfo_r, goalinfo.setFromrule(2),
                             relguarginfo.setFromrule(3), relguarginfo.setFromrule(4), relguarginfo.setFromrule(5), relguarginfo.setFromrule(6),
                             relguarginfo.setFromrule(7), relguarginfo.setFromrule(8), relguarginfo.setFromrule(9), relguarginfo.setFromrule(10),
                             relguarginfo.setFromrule(11), relguarginfo.setFromrule(12),
                             goalinfo.setFromrule(13), goalinfo.setFromrule(14), goalinfo.setFromrule(15), goalinfo.setFromrule(16))
    // the exception specification premises follow the regular ones
    val excspecprems_fromrule_init = if (phi.rgdiap) allginfos_dia.size else allginfos_box.size
    // Exception premises continue the numbering: in the diamond case the first two get fromrule 18
    // and 19.
    val allginfos_excspecprems = prems5_especprems.zipWithIndex.map(seqidx => goalinfo.setFromrule(excspecprems_fromrule_init + seqidx._2))
    val allginfos = (if (phi.rgdiap) allginfos_dia else allginfos_box) ::: allginfos_excspecprems

    // A refinement tree with the rotated sequent as conclusion and all premises below it.
    val tree = TreeConstrs.mkvtree(seq, allprems, new Text("apply ilv rg lemma"))
    // The substitutions are stored as instantiation maps without type substitution, so a replay
    // can supply them to get_call_lemma_subst.
    val inst_l = new Instlist((subst_l.suvarlist zip subst_l.sutermlist).toMap, Map.empty)
    val inst_r = new Instlist((subst_r.suvarlist zip subst_r.sutermlist).toMap, Map.empty)
    // The resulting argument records both lemma names, sequents, substitutions and the position;
    // the arg entry point accepts this form.
    val new_rulearg = IlvRglemmaarg(specinstopt_l, lemmainfo_l.lemmaname, lemmainfo_l.lemmagoal.goalseq, inst_l,
                                    specinstopt_r, lemmainfo_r.lemmaname, lemmainfo_r.lemmagoal.goalseq, inst_r, fpos)
    Ruleresult("apply ilv rg lemma", tree, Refineredtype, new_rulearg, Newinfosrestarg(allginfos), Oktestres)
  }

  // Computes each lemma's instantiation with rg_lemma_find_inst, packs it into an IlvRglemmaarg
  // and runs the argument-based rule with it.
  def ilv_rg_apply_lemma_rule_given_lems(check_unique_lemma: Boolean)
     (seq0: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, specinstopt_l: Option[(String, String)], lemmaname_l: String, lemseq_l: Seq, specinstopt_r: Option[(String, String)], lemmaname_r: String, lemseq_r: Seq, fpos: Fmapos) : Ruleresult = {
    val csig = devinfo.get_unitinfo.unitinfocursig
    val xovlist = csig.xovlist
    // get the program of the sequence
    val seq = ListFct.rotate_rule(List(fpos), seq0).prem(1)
    // The formula at fpos is expected as an rg formula at the head of the rotated succedent.
    val Rgfma(phi_vl, phi_rely_raw, phi_guar0, phi_inv0, phi_optruns, phi_prog, phi_post, phi_excs) = seq.suc.head
    val (phi_par: IntPar) :: _ = phi_prog.flatten_comp
    val (phi_call_l: Call, phi_call_r: Call) = (phi_par.prog1, phi_par.prog2)
    // find the instantiations of both lemmas for the call
    val inst_l = rg_lemma_find_inst(lemmaname_l, lemseq_l, seq, phi_call_l, devinfo,
                                    goalinfo, phi_vl, "apply ilv rg lemma left")
    // The right lemma is instantiated against the right call and phi's variable list,
    // independently of the left lemma.
    val inst_r = rg_lemma_find_inst(lemmaname_r, lemseq_r, seq, phi_call_r, devinfo,
                                    goalinfo, phi_vl, "apply ilv rg lemma right")
    val rulearg = IlvRglemmaarg(specinstopt_l, lemmaname_l, lemseq_l, inst_l, specinstopt_r, lemmaname_r, lemseq_r, inst_r, fpos)
    // From here the argument path takes over, so lemmas named in the argument are looked up again
    // by spec instance and name.
    return ilv_rg_apply_lemma_rule_arg(check_unique_lemma)(seq0, goalinfo, testres, devinfo, rulearg)
   }

   // Interactive entry point: it finds all succedent formulas the rule fits and fails if none
   // does. A single candidate is used directly; otherwise the user picks a formula.
   def ilv_rg_apply_lemma_rule(check_unique_lemma: Boolean)(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
      val ilvrglems = get_all_ilvrglemmas(seq, devinfo)
      if(ilvrglems.isEmpty) fail
      // active position index
      val possiblepositions = ilvrglems.map(x => x._1)
      val selectedpos =
        if(possiblepositions.length == 1) possiblepositions.head
        else {
          possiblepositions(OutputFunctions.print_buttonlist(
            "Which formula should the rule be applied?",
            "The following formulas are available:",
            for (pos <- possiblepositions)
              yield Prettyprint.xformat("~A:\n~A", pos, seq.suc(pos)))._1 - 1)
        }
      val (lemmas_l, lemmas_r) = ilvrglems.find(x => x._1 == selectedpos).get._2
      // Positions from get_all_ilvrglemmas start at 0, while Fmapos counts from 1.
      ilv_rg_apply_lemma_given_pos(check_unique_lemma)(seq, goalinfo, testres, devinfo, new Fmapos(Rightloc, selectedpos+1), lemmas_l, lemmas_r)
  }

  // Selects one lemma per thread; any list with more than one entry goes to a button list, even
  // when check_unique_lemma is set.
  def ilv_rg_apply_lemma_given_pos(check_unique_lemma: Boolean)
     (seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, fpos: Fmapos, lemmas_l: List[(Lemmainfo0, Option[(String, String)])], lemmas_r: List[(Lemmainfo0, Option[(String, String)])]) : Ruleresult = {
    // find matching lemma
    val (lemmainfo_l, specinstopt_l) =
      if(lemmas_l.size == 1) lemmas_l.head
      else {
        OutputFunctions.print_buttonlist_2(
            "Which lemma should be applied for the left side of the interleaving?",
            "The following lemmas are available:",
            for (lemma <- lemmas_l)
              yield (Prettyprint.xformat("~A:\n~A", lemma._1.lemmaname, lemma._1.lemmagoal.goalseq), lemma))
      }
    val (lemmainfo_r, specinstopt_r) =
      if(lemmas_r.size == 1) lemmas_r.head
      else {
        OutputFunctions.print_buttonlist_2(
            "Which lemma should be applied for the right side of the interleaving?",
            "The following lemmas are available:",
            for (lemma <- lemmas_r)
              yield (Prettyprint.xformat("~A:\n~A", lemma._1.lemmaname, lemma._1.lemmagoal.goalseq), lemma))
      }
    // Passes the lemma sequents and optional spec instances on to computing instantiations.
    ilv_rg_apply_lemma_rule_given_lems(check_unique_lemma)(seq, goalinfo, testres, devinfo, specinstopt_l, lemmainfo_l.lemmaname, lemmainfo_l.thelemma, specinstopt_r, lemmainfo_r.lemmaname, lemmainfo_r.thelemma, fpos)
  }

  // returns the list of modalities for which lemmas are available
  def get_all_ilvrglemmas(seq: Seq, devinfo: Devinfo, check_unique_lemmas : Boolean = false) :
    List[(Int, (List[(Lemmainfo0, Option[(String, String)])], List[(Lemmainfo0, Option[(String, String)])]))] = {
    // Each entry pairs a 0-based succedent index with the two lemma lists found for that formula.
    val suc = seq.suc
    (0 until suc.length).toList flatMap (i =>
      get_all_ilvrglemmas_for_fma(suc(i), devinfo, check_unique_lemmas) map (x => (i,x)))
  }

  // returns the lemmas for the left and the right call of the modality, if available
  def get_all_ilvrglemmas_for_fma(phi: Expr, devinfo: Devinfo, check_unique_lemmas : Boolean = false) :
    Option[(List[(Lemmainfo0, Option[(String, String)])], List[(Lemmainfo0, Option[(String, String)])])] =
    // Returns Some for an rg box or diamond whose leading statement is an interleaving of two
    // calls, whenever both calls have at least one lemma.
    if (!phi.rgboxp && !phi.rgdiap) return None
    else phi.leading_seq_stm_phi match {
      case par: IntPar =>
        (par.prog1, par.prog2) match {
          case (c1: Call, c2: Call) =>
            val lems_l = getRgLemmaForCall(c1, devinfo, phi.rgdiap)
            val lems_r = getRgLemmaForCall(c2, devinfo, phi.rgdiap)
            // The result is None as soon as either call has no lemma.
            if((check_unique_lemmas && lems_l.length == 1 && lems_r.length == 1) ||
               (!lems_l.isEmpty && !lems_r.isEmpty))
              Some((lems_l, lems_r))
            else None
          case _ => None
        }
      case _ => None
    }

}
