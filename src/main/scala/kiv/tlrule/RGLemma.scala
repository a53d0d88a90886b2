/*
 * Applies a stored lemma about a procedure to a rely-guarantee formula in the succedent whose
 * program starts with a call of that procedure. isRgCallLemma decides which lemmas fit a call, and
 * the getRgLemma/getAllRgLemmas functions collect them from the top-level and specification lemma
 * bases, grouped by succedent position. rg_apply_lemma_rule_arg is the single entry point: given
 * an empty or position argument it picks a position and lemma (asking the user when there are
 * several), computes an instantiation with rg_lemma_find_inst, packs it into a Rewritearg and
 * re-enters itself, which then builds the premises. Plain box and diamond lemmas are first turned
 * into rely-guarantee form by dl_to_rg_lemma.
 */
package kiv.tlrule

import kiv.dataasm.{MakeStaticSeq, PredLogicPOs}
import kiv.expr._
import kiv.expr.FormulaPattern.{Con, Eq, Equ, Imp, Neg, Rgfma}
import kiv.gui.{IOFunctions, OutputFunctions}
import kiv.instantiation.{Instlist, Substlist}
import kiv.kivstate.Devinfo
import kiv.lemmabase.{Lemmabase, Lemmainfo0, LemmainfoList, SpeclemmabaseList}
import kiv.printer.Prettyprint
import kiv.prog._
import kiv.proof._
import kiv.rule._
import kiv.signature.GlobalSig
import kiv.tl.Decompose
import kiv.util._
import kiv.util.ScalaExtensions._

object RGLemma {

  /**
   * Accepts a lemma only if its goal is a sequent with exactly one succedent formula, in one of
   * two shapes. The first is a rely-guarantee formula whose program starts with a call of the same
   * procedure. The second is a plain box, diamond or strong diamond whose program is exactly a
   * call of the goal's procedure with variable arguments and the default exception specification.
   * withTermination is set for rg diamond goals, and then box lemmas are rejected. A plain diamond
   * lemma also needs a deterministic procedure.
   */
  def isRgCallLemma(call : Call, lemma : Lemmainfo0, optinst : Option[Instlist], withTermination : Boolean) : Boolean = {
    val p = call.proc
    if(!lemma.lemmagoal.seqgoalp) return false
    lemma.lemmagoal.goalseq.suc match {
      case Rgfma(lemvl, lem_assume, lem_ass, lem_inv, optruns, prog, post, excs) :: Nil =>

        // Under withTermination only an rg diamond lemma qualifies, because a box lemma says
        // nothing about termination.
        if (!withTermination || lemma.lemmagoal.goalseq.suc.head.rgdiap) {
          // Only the first statement of the lemma's sequential composition is inspected, so a
          // lemma whose program continues after the call still qualifies.
          val callok = prog.flatten_comp.head match {
            //if the lemma does not contain the correct call we skip
            case Call(proc, apl) if call.proc == proc && apl != null =>

              // The lemma's reference and output arguments must be pairwise distinct variables, so
              // that each can be bound to exactly one goal argument by matching.
              val ro = apl.avarparams ++ apl.aoutparams
              // With no instantiation given, this variable check is the whole call test.
              val oklemparams = !Primitive.has_duplicates(ro) && ro.forall(_.xovp)
              oklemparams && (optinst match {
                case None => true
                // With an instantiation, the instantiated reference/output arguments must equal
                // the goal call's exactly and in order. Every other variable of the lemma's
                // variable list must be mapped to a variable, not to a general term.
                case Some(instlist) =>
                  val sub = instlist.subst
                  val tysub = instlist.tysubst
                  val refoutok = ro.map(_.inst(sub, tysub, true, false)) == (call.apl.avarparams ++ call.apl.aoutparams)
                  val lemvlok = Primitive.detdifference(lemvl, ro).forall(x => sub.isDefinedAt(x) && sub(x).xovp)
                  refoutok && lemvlok
              })
            case _ => false
          }
          callok && {
            // only the default exception specification is accepted
            val rgfma = lemma.lemmagoal.goalseq.suc.head
            // An empty exception list is always accepted. Without definedness the list must equal
            // default_dia as a whole. With definedness only its last entry is checked, and only
            // when that entry is a default specification.
            rgfma.exceptions.isEmpty || (
              if (!GlobalOptions.tlwithdefinedness) rgfma.exceptions == ExceptionSpecification.default_dia
              else rgfma.exceptions.last match {
                case spec : DefaultExceptionSpecification => spec == ExceptionSpecification.default_dia.head
                case _ => true
              })
          }
        } else false
      // The backquoted p demands the very procedure of the goal call. Box lemmas give no
      // termination, so they are accepted only when withTermination is false.
      case Boxe(Call(`p`, Apl(avalp, avarp, aoutvarp)), _, exs) :: Nil if ExceptionSpecification.default_dia == exs =>
        !withTermination && avalp.forall(_.xovp) && avarp.forall(_.xovp) && aoutvarp.forall(_.xovp)
      // A diamond lemma is accepted for any withTermination value, but only for a deterministic
      // procedure, matching the check in dl_to_rg_lemma.
      case Diae(Call(`p`, Apl(avalp, avarp, aoutvarp)), _, exs) :: Nil if ExceptionSpecification.default_dia == exs =>
        call.proc.determp && avalp.forall(_.xovp) && avarp.forall(_.xovp) && aoutvarp.forall(_.xovp)
      // A strong diamond lemma needs no determinism check.
      case Sdiae(Call(`p`, Apl(avalp, avarp, aoutvarp)), _, exs) :: Nil if ExceptionSpecification.default_dia == exs =>
        avalp.forall(_.xovp) && avarp.forall(_.xovp) && aoutvarp.forall(_.xovp)
      case _ => false
    }
  }

  /**
    * Gets all local and global rg-lemmas for the call from the lemma bases.
    *
    * @param call the call for which to find matching rg-lemmas.
    */
  def getRgLemmaForCall(call: Call, devinfo: Devinfo, withTermination: Boolean) : List[(Lemmainfo0, Option[(String, String)])] = {
    // Top-level lemmas are paired with None, and lemmas that would make the current proof cyclic
    // are left out.
    val toplemmabase = devinfo.rbas
    // Lemmas of specification lemma bases are not checked for cyclicity and are tagged with their
    // (specification name, instance name), which checkRewriteArg later uses to find the right base
    // again.
    val toplevelMatchingLemmas : List[(Lemmainfo0, Option[(String, String)])] = toplemmabase.thelemmas.filter(
      li => isRgCallLemma(call, li, None, withTermination) && !toplemmabase.lemmas_cyclic_for_current_proofp(List(li.lemmaname), devinfo.devinfosysinfo.proofname))
      .map(x => (x, None))

    //Lemmas of the specification lemma bases: iterate over the specifications, instantiations and then the lemmas.
    val matchingSpecLemmas: List[(Lemmainfo0, Option[(String, String)])] = devinfo.rspb.flatMap(speclb =>
      speclb.speclbbases.flatMap(instlb =>
        instlb.instlbbase.thelemmas.filter(li => isRgCallLemma(call, li, None, withTermination)).map(x => (x, Some((speclb.speclbname, instlb.instlbname))))))

    // Top-level lemmas come first in the result, so they also come first in any later selection
    // that keeps this order.
    return toplevelMatchingLemmas ++ matchingSpecLemmas
  }

  /**
   * Only rg box and rg diamond formulas whose leading statement is a call yield lemmas; anything
   * else gives the empty list. Termination is demanded exactly when the formula is an rg diamond.
   */
  def getAllRgLemmasForFma(phi : Expr, devinfo : Devinfo) : List[(Lemmainfo0, Option[(String, String)])] = {
    val prog = phi.rgboxp || phi.rgdiap match {
      case true => phi.leading_seq_stm_phi
      case _ => return List()
    }
    prog match {
      case p : Call => getRgLemmaForCall(p, devinfo, phi.rgdiap)
      case _ => List()
    }
  }

  /**
   * Pairs each 0-based succedent index with its lemma candidates and drops indices without
   * candidates. For a succedent [psi, phi] where only phi is an rg call with lemmas, the result is
   * List((lemmas, 1)).
   */
  def getAllRgLemmasForSeq(seq: Seq, devinfo : Devinfo) : List[(List[(Lemmainfo0, Option[(String, String)])], Int)] = {
    for {
      i <- (0 until seq.suc.length).toList
      lems = getAllRgLemmasForFma(seq.suc(i), devinfo)
      if !lems.isEmpty
    } yield {(lems, i)}
  }

  /**
   * Applicability predicate for one formula. With check_unique_lemma the rule applies only when
   * exactly one lemma fits, otherwise when at least one fits.
   */
  def rg_apply_lemma_pred(check_unique_lemma: Boolean)(phi : Expr, devinfo : Devinfo) : Boolean = {
    Basicfuns.orl((phi.rgboxp || phi.rgdiap) && (
      phi.leading_seq_stm_phi match {
        case p : Call =>
          val thms = getRgLemmaForCall(p, devinfo, phi.rgdiap)
          if (check_unique_lemma) thms.size == 1 else !thms.isEmpty
        case _ => false
      }), false)
  }

  /**
   * Rechecks a stored rule argument against the current goal. It looks the lemma up in the
   * specification base named by specinstopt, or else in the development's own base, unless the
   * lemma is cyclic there. The result is Oktestres only if the formula at pos is an rg formula
   * leading with a call that the named sequent lemma fits under optinst.
   */
  def checkRewriteArg(seq: Seq,
                      pos: Fmapos,
                      specinstopt: Option[(String, String)],
                      lemmaname: String,
                      devinfo: Devinfo,
                      optinst: Option[Instlist] = None) : Testresult = {

    val lemmabase : Lemmabase = specinstopt match {
      case Some((specname, instname)) => SpeclemmabaseList.toSpeclemmabaseList(devinfo.devinfosysinfo.sysdatas.speclemmabases).get_speclemmabase(specname, instname)
      case None =>
        val base0 = devinfo.devinfobase
        if(base0.lemmas_cyclic_for_current_proofp(List(lemmaname), devinfo.devinfosysinfo.proofname)) return Notestres
        base0
    }

    // rotate_rule moves the formula at pos to the front of the succedent, so the head of seq1.suc
    // is the goal formula.
    val seq1 = ListFct.rotate_rule(List(pos), seq).prem(1)

    seq1.suc match {
      case cprogfma :: rest =>
        if(!cprogfma.RGFmap) Notestres
        else cprogfma.leading_seq_stm_phi match {
          case ccall : Call =>
            // A lemma name not found among the sequent lemmas of the base makes the test fail
            // instead of throwing.
            val lemmainfo = Basicfuns.orl(LemmainfoList.toLemmainfoList(lemmabase.theseqlemmas).get_lemma(lemmaname), return Notestres)
            if(!isRgCallLemma(ccall, lemmainfo, optinst, cprogfma.rgdiap)) Notestres
            else Oktestres
          case _ => Notestres
        }
    }
  }

  /**
   * An empty argument is always accepted. A Rewritearg must carry the path (1, 0, pos), where pos
   * is the 0-based succedent index, as written by rg_apply_lemma_rule_given_lem; it is turned into
   * a 1-based position. Any other argument fails.
   */
  def rg_apply_lemma_test_arg( seq : Seq,
                               goalinfo : Goalinfo,
                               devinfo : Devinfo,
                               rulearg : Rulearg) : Testresult = rulearg match {
    case Emptyarg => Oktestres
    case Rewritearg(specinstopt, lemmaname, orig_lemma, inst, _, ((1 :: 0 :: pos :: Nil) :: Nil, _)) =>
      // An empty substitution for a lemma with free variables stands for "not yet instantiated",
      // so the instance checks in isRgCallLemma are skipped.
      val optInst = if (inst.subst.isEmpty && orig_lemma.free.nonEmpty) None else Some(inst)
      checkRewriteArg(seq, Fmapos(Rightloc, pos + 1), specinstopt, lemmaname, devinfo, optInst)
    case _ => Notestres
  }

  def rg_apply_lemma_test(check_unique_lemma : Boolean)(x0 : Seq,
                                                        x1 : Goalinfo,
                                                        x2 : Devinfo) : Testresult = {
    // Lifts the one-formula predicate to a test on the goal's succedent via
    // RuleGenerator.gen_test_right.
    RuleGenerator.gen_test_right(rg_apply_lemma_pred(check_unique_lemma))(x0, x1, x2)
  }


  /**
   * Replaces each primed variable x' in e by x, e.g. p(x', y') becomes p(x, y).
   */
  def replPrimed(e : Expr) : Expr = e.mapping_apply_expr(e.primedvars.map(x => (Prime(x), x)))

  /**
   * Accepts u = t', t' = u or u -> t', where u has no primed variables, t' has no unprimed ones,
   * and unpriming t' gives u back. Examples are x = x', f(x) = f(x)' and p(x) -> p(x'). Each such
   * formula is a reflexive and transitive relation between a state and its successor.
   */
  def isReflTransEqImp(e : Expr) : Boolean = e match {
    case Eq(unprimed, primed) if unprimed.primedvars.isEmpty && primed.unprimedvars.isEmpty =>
      unprimed == replPrimed(primed)
    case Eq(primed, unprimed) if unprimed.primedvars.isEmpty && primed.unprimedvars.isEmpty =>
      unprimed == replPrimed(primed)
    case Imp(unprimed, primed) if unprimed.primedvars.isEmpty && primed.unprimedvars.isEmpty =>
      unprimed == replPrimed(primed)
    case _ => false
  }

  /**
   * Returns x for a plain x = x' or x' = x, i.e. a variable kept unchanged, and the empty list for
   * any other conjunct.
   */
  def getSames(e : Expr) : List[Xov] = e match {
    case Eq(x : Xov, Prime(y)) if y == x => List(x)
    case Eq(Prime(x), y : Xov) if y == x => List(y)
    case _ => List()
  }

  /**
   * Builds a reflexive and transitive relation that every step of the program's guarantee and of
   * the environment's rely keeps. The rely may use only primed and double-primed variables and the
   * guarantee no double-primed ones (asserted). The rely is passed through
   * PredLogicPOs.unprimeExpr before its conjuncts are compared with the guarantee's. Only
   * conjuncts of the shape accepted by isReflTransEqImp are used. A conjunct present on both sides
   * is kept. A one-sided conjunct is kept only if all its free variables are among those the other
   * side keeps unchanged. For example, with x = x' in the rely and p(x) -> p(x') in the guarantee,
   * the latter is kept.
   */
  def strongest_reflexive_transitive_union(rely : Expr, guar : Expr) : Expr = {
    assert(guar.dprimedvars == List(), guar.dprimedvars)
    assert(rely.unprimedvars == List(), rely.unprimedvars)
    val relyfmas = PredLogicPOs.unprimeExpr(rely).split_conjunction
    val guarfmas = guar.split_conjunction

    // Only the rely and guar conjuncts of the accepted shape are used.
    val relyeqimps = relyfmas.filter(x => isReflTransEqImp(x))
    val guareqimps = guarfmas.filter(x => isReflTransEqImp(x))

    //first step: keep the (reverse) equality implications shared by rely and guar
    val intersectioneqimps = Primitive.detintersection(relyeqimps, guareqimps)

    // then add the remaining ones whose free variables are all kept unchanged by the other side
    val relysames = relyeqimps.flatMap(getSames)
    val guarsames = guareqimps.flatMap(getSames)

    val remainingrelyeqimps = Primitive.detdifference(relyeqimps, intersectioneqimps)
    val remainingguareqimps = Primitive.detdifference(guareqimps, intersectioneqimps)

    // Primitive.detunion keeps the combination free of duplicates.
    val additionaleqimps = Primitive.detunion(remainingrelyeqimps.filter(eq => Primitive.detdifference_eq(eq.free, guarsames).isEmpty),
                                              remainingguareqimps.filter(eq => Primitive.detdifference_eq(eq.free, relysames).isEmpty))

    FormulaFct.mk_t_f_conjunction(Primitive.detunion(intersectioneqimps, additionaleqimps))
  }

  /**
   * Turns a plain box or diamond lemma about a call into an rg box or rg diamond; any other lemma
   * formula is returned unchanged. The call's value, reference and output arguments are replaced
   * by fresh variables in the call, the postcondition and the exceptions. In the preconditions
   * only the value and reference arguments are replaced. The rely says the environment keeps the
   * reference arguments unchanged (x'' = x'), the guarantee says the program keeps the value
   * arguments unchanged (x' = x), and the invariant is true.
   */
  def dl_to_rg_lemma(lem_pres0 : List[Expr], lem_phi0 : Expr, seq : Seq, specvars : List[Xov]) : (List[Expr], Expr) = {
    if(!lem_phi0.WPFmap) return(lem_pres0, lem_phi0)
    // Destructuring assumes the lemma's program is a call with an argument list; isRgCallLemma
    // only lets such lemmas through.
    val Call(p, Apl(valps01, varps01, outps01)) = lem_phi0.prog
    val (valps, varps, outps) = (Basicfuns.el2xl(valps01.map(_.toExpr)), Basicfuns.el2xl(varps01), Basicfuns.el2xl(outps01))
    val pats =  valps ::: varps ::: outps ::: seq.vars ::: specvars
    val forbs = seq.allvars
    // Each later group of fresh variables also avoids the groups made before it, so the three
    // groups stay distinct from each other and from everything in the goal.
    val flexvalps = Variables.get_new_vars_for_types(valps.map(_.typ), valps.map(_ => true), pats, forbs, true)
    val forbs1 = flexvalps ::: forbs
    val flexvarps = Variables.get_new_vars_for_types(varps.map(_.typ), varps.map(_ => true), pats, forbs1, true)
    val forbs2 = flexvarps ::: forbs1
    val flexoutps = Variables.get_new_vars_for_types(outps.map(_.typ), outps.map(_ => true), pats, forbs2, true)

    val (allps, allflexps) = (valps ::: varps ::: outps,
                              flexvalps ::: flexvarps ::: flexoutps)

    val trp = false
    val lem_pres1 = lem_pres0.map(_.repl(valps ::: varps, flexvalps ::: flexvarps, trp))
    val lem_post1 = lem_phi0.fma.repl(allps, allflexps, trp)
    val lem_excs1 = lem_phi0.exceptions.map(_.repl_exc(allps, allflexps, trp))

    // A box lemma becomes an Rgbox0. A diamond lemma becomes an Rgdia0, which also gets a
    // trivially true run condition.
    val frgma = if(lem_phi0.boxp)
      new Rgbox0(allflexps,
      Exprfuns.mk_con_equation(flexvarps.map(Dprime(_)), flexvarps.map(Prime(_))),
      Exprfuns.mk_con_equation(flexvalps.map(Prime(_)), flexvalps),
      GlobalSig.true_op,
      Call(p, Apl(flexvalps, flexvarps, flexoutps)),
      lem_post1,
      lem_excs1)
    else {
      // A plain diamond about a nondeterministic procedure is rejected; a strong diamond is always
      // allowed.
      if(!p.determp && !lem_phi0.sdiap)
        throw Typeerror("Internal error: Diamond lemma with nondeterministic procedure in rg_apply_lemma_rule_arg")
      new Rgdia0(allflexps,
      Exprfuns.mk_con_equation(flexvarps.map(Dprime(_)), flexvarps.map(Prime(_))),
      Exprfuns.mk_con_equation(flexvalps.map(Prime(_)), flexvalps),
      GlobalSig.true_op,
      GlobalSig.true_op,
      Call(p, Apl(flexvalps, flexvarps, flexoutps)),
      lem_post1,
      lem_excs1)
    }

    return (lem_pres1, frgma)
  }

  /**
   * Builds the instantiation from lemma variables to goal terms. First the lemma's
   * reference/output variables are AC-matched against the goal's reference/output arguments, and
   * .get throws if they do not match. Then each pair of value arguments is matched in order, and a
   * match is kept only if every free variable of the lemma argument is static, a reference/output
   * variable, outside lemvl, or mapped to a variable; otherwise the earlier substitution stays.
   */
  def get_rg_lemma_subst(forallvl : List[Xov], fullvl : List[Xov], call : Call, lemvl : List[Xov], lem_apl : Apl, lem_pres : List[Expr]) : Instlist = {
    // A non-empty variable list marks a rely-guarantee lemma, which lets the precondition step
    // below also use flexible variables.
    val rglemmap = !lemvl.isEmpty

    val lem_refoutvars = Basicfuns.el2xl((lem_apl.avarparams ++ lem_apl.aoutparams))
    val call_refoutterms = call.apl.avarparams ++ call.apl.aoutparams
    //we start off by building a substitution for the reference/out variables
    var (sub, tysub) = Acmatch.acmatch_exprlist(lem_refoutvars,
                                                call_refoutterms,
                                                Map(), Map()).get
    for((lemvalparam, callvalparam) <- lem_apl.avalueparamsAsExprs zip call.apl.avalueparamsAsExprs) {
      val optinst = callvalparam.opt_acmatch_expr(lemvalparam, sub, tysub)
      optinst match {
        case None => true
        case Some(inst) =>
          if (lemvalparam.free.forall(
            x => x.statxovp || lem_refoutvars.contains(x)
              || !lemvl.contains(x) || inst.subst(x).xovp)) {
            sub = inst.subst
            tysub = inst.tysubst
          }
      }
    }

    // Snapshot of the variables bound by matching. The precondition step only uses these, so a
    // precondition cannot build on a binding made by another precondition.
    val (subst_basic_vars, subst_basic_terms) = sub.toList.unzip

    // With no quantified variables, a precondition x = t or t = x with static, still unbound x
    // binds x to t instantiated, provided every free variable of t is already bound (and static
    // unless the lemma is an rg lemma). For example, a precondition n0 = n with reference variable
    // n bound to goal variable m binds n0 to m.
    if(forallvl == Nil)
      for(lempre <- lem_pres)
        lempre match {
          case Equ(x : Xov, t) if x.statxovp &&
            !sub.isDefinedAt(x) &&
            t.free.forall(y => (rglemmap || y.statxovp) && subst_basic_vars.contains(y)) =>

            sub += (x -> t.inst(sub, tysub, true, false))
          case Equ(t, x : Xov) if x.statxovp &&
            !sub.isDefinedAt(x) &&
            t.free.forall(y => (rglemmap || y.statxovp) && subst_basic_vars.contains(y)) =>

            sub += (x -> t.inst(sub, tysub, true, false))
          case _ => ()
        }

    return Instlist(sub, tysub)
  }

  /**
   * Collects the succedent positions that have lemma candidates. A single position is taken
   * directly; otherwise the user picks one from a button list, whose 1-based answer is turned into
   * a list index. The 0-based position becomes a 1-based Fmapos.
   */
  def rg_apply_lemma_rule(check_unique_lemma : Boolean) (seq : Seq,
                                                         goalinfo : Goalinfo,
                                                         testres : Testresult,
                                                         devinfo : Devinfo) : Ruleresult = {

    val rgLemmas = getAllRgLemmasForSeq(seq, devinfo)
    val possiblePositions = rgLemmas.map(x => x._2)
    // Reaching this with no candidates means the test and the rule disagree, so it is reported as
    // an internal error.
    if(possiblePositions == Nil) throw Typeerror("Internal error: No RG lemmas available in apply rg lemma")
    val selectedPos = possiblePositions match {
      case pos :: Nil => pos
      case _ => possiblePositions(OutputFunctions.print_buttonlist("Which formula should the rule be applied?",
                                             "The following formulas are available:",
                                             possiblePositions.map(pos => Prettyprint.xformat("~A:\n~A", pos, seq.suc(pos))) )._1 - 1)
    }
    val possibleLems = rgLemmas.find(_._2 == selectedPos).get._1

    return rg_apply_lemma_rule_given_pos(check_unique_lemma)(seq, goalinfo, testres, devinfo, Fmapos(Rightloc, selectedPos + 1), possibleLems)
  }

  /**
   * Uses the only candidate directly. Several candidates are sorted by lemma name and offered to
   * the user, whose 1-based choice indexes the sorted list.
   */
  def rg_apply_lemma_rule_given_pos(check_unique_lemma : Boolean) (seq : Seq,
                                                                   goalinfo : Goalinfo,
                                                                   testres : Testresult,
                                                                   devinfo : Devinfo,
                                                                   fpos : Fmapos,
                                                                   possibleLemmas : List[(Lemmainfo0, Option[(String, String)])]) : Ruleresult = {

    val selectedLemma =
      if(possibleLemmas.length == 1) {
        possibleLemmas.head
      } else {
        // Select a lemma
        val sortedPossibleLemmas = possibleLemmas.sortBy(_._1.lemmaname)
        val selectionLabels = sortedPossibleLemmas.map(li => (li._1.lemmaname, li._1.lemmagoal, ""))
        val lemmaSelection = OutputFunctions.print_buttonlist("Lemma", "Select the theorem.",
              IOFunctions.format_lemmatriples(selectionLabels, true))

        sortedPossibleLemmas(lemmaSelection._1 - 1)
      }

    rg_apply_lemma_rule_given_lem(check_unique_lemma)(seq, goalinfo, testres, devinfo, selectedLemma._2, selectedLemma._1.lemmaname, selectedLemma._1.thelemma, fpos)
  }

  /**
   * Computes the instantiation of a lemma for the call phi_call. The lemma is first put into rg
   * form with dl_to_rg_lemma, and its program must start with a call of the same procedure or the
   * pattern match throws. The substitution from get_rg_lemma_subst may bind only free variables of
   * that form, otherwise it is an internal error. If some free variables remain unbound,
   * Rewritelemma.complete_insts_and_get_match_lemma_input completes the instantiation under
   * rule_name_string.
   */
  def rg_lemma_find_inst(lemmaname : String, lemseq : Seq, seq : Seq, phi_call : Call, devinfo : Devinfo,
                         goalinfo : Goalinfo, phi_vl : List[Xov], rule_name_string : String) : Instlist = {
    val csig = devinfo.get_unitinfo.unitinfocursig
    val specvars = csig.xovlist

    val Seq(lem_pres0, orig_lem_phi0 :: Nil) = lemseq

    val (lem_pres1, lem_phi1) = dl_to_rg_lemma(lem_pres0, orig_lem_phi0, seq, specvars)
    val lemma = Seq(lem_pres1, List(lem_phi1))

    val Rgfma(lem_vl, lem_assume, lem_ass, lem_inv_og, lem_optruns, lem_call @ Call(phi_call.proc, lem_apl), lem_post, lem_excs) = lem_phi1

    val inst0 = get_rg_lemma_subst(Nil, phi_vl, phi_call, lem_vl, lem_apl, lem_pres1)

    val remaining1 = Primitive.detdifference(inst0.subst.keySet.toList, lemma.free)
    if(remaining1.nonEmpty)
      throw Typeerror("Internal error: RG call subst includes extra variables: " + remaining1.mkString(", "))

    val remaining2 = Primitive.detdifference(lemma.free, inst0.subst.keySet.toList)

    if(remaining2.isEmpty) inst0 else
      Rewritelemma.complete_insts_and_get_match_lemma_input(lemma.free,
        List(inst0), lemmaname, lemma, false, seq.free, seq,
        remaining2, goalinfo, devinfo, rule_name_string)
  }

  def rg_apply_lemma_rule_given_lem(check_unique_lemma : Boolean) (seq0 : Seq,
                                                                   goalinfo : Goalinfo,
                                                                   testres : Testresult,
                                                                   devinfo : Devinfo,
                                                                   specinstopt : Option[(String, String)],
                                                                   lemmaname : String,
                                                                   lemseq : Seq,
                                                                   fpos : Fmapos) : Ruleresult = {
    val csig = devinfo.get_unitinfo.unitinfocursig
    val specvars = csig.xovlist

    // Rotates the chosen formula to the head of the succedent; the lemma is applied to that head.
    val seq = ListFct.rotate_rule(List(fpos), seq0).prem(1)
    val Rgfma(phi_vl, phi_rely_raw, phi_guar0, phi_inv0, phi_optruns, phi_prog, phi_post, phi_excs) = seq.suc.head
    val phi_call : Call = phi_prog.flatten_comp match {
      case (c : Call) :: _ => c
    }
    val inst = rg_lemma_find_inst(lemmaname, lemseq, seq, phi_call, devinfo, goalinfo, phi_vl, "apply rg lemma")

    // Stores the position 0-based in the path (1, 0, pos), which rg_apply_lemma_rule_arg and
    // rg_apply_lemma_rule_test_arg read back with pos + 1.
    val rule_arg = Rewritearg(specinstopt, lemmaname, lemseq, inst, false, (List(List(1, 0, fpos.thepos-1)), false))

    // The original, unrotated sequent is passed on, because rg_apply_lemma_rule_arg rotates again
    // from the Rewritearg's position.
    return rg_apply_lemma_rule_arg(check_unique_lemma)(seq0, goalinfo, testres, devinfo, rule_arg)
  }

  /**
   * Sorts predicate-logic always-formulas by which variable forms they use. A rely uses only
   * primed and double-primed variables, and both must occur.
   */
  def isRely(fma : Expr) : Boolean =
    fma.plfmap && fma.unprimedvars == Nil && fma.primedvars != Nil && fma.dprimedvars != Nil
  /**
   * A guarantee uses unprimed and primed variables (both required) and no double-primed ones.
   */
  def isGuar(fma : Expr) : Boolean =
    fma.plfmap && fma.unprimedvars != Nil && fma.primedvars != Nil && fma.dprimedvars == Nil
  /**
   * An invariant uses only unprimed variables.
   */
  def isInv(fma : Expr) : Boolean =
    fma.plfmap && fma.unprimedvars != Nil && fma.primedvars == Nil && fma.dprimedvars == Nil

  /**
   * Without a lemma argument, this picks a position and lemma and comes back through
   * rg_apply_lemma_rule_given_lem with a Rewritearg. With one, it builds the premises in this
   * order: the lemma itself; lemma preconditions and invariant; rely; guarantee; invariant; the
   * run condition (diamond only); the goal continued after the call; and one premise per exception
   * operation of the lemma.
   */
  def rg_apply_lemma_rule_arg(check_unique_lemma: Boolean) (seq0 : Seq,
                                                            goalinfo : Goalinfo,
                                                            testres : Testresult,
                                                            devinfo : Devinfo,
                                                            rulearg : Rulearg) : Ruleresult = {
    if(!rulearg.emptyargp && !rulearg.fmaposargp) {
      // Any argument other than empty, position or rewrite makes the rule fail.
      if(!rulearg.rewriteargp) Basicfuns.fail
      val (specinstopt, lemmaname, orig_lemma, orig_lem_pres, orig_lem_phi, inst, pos) = rulearg match {
        case Rewritearg(specinstopt, lemmaname, orig_lemma @ Seq(orig_lem_pres, orig_lem_phi :: Nil), inst, _, ((1 :: 0 :: pos :: Nil) :: Nil, _)) =>
          (specinstopt, lemmaname, orig_lemma, orig_lem_pres, orig_lem_phi, inst, pos)
      }
      val fpos = Fmapos(Rightloc, pos + 1)
      // An uninstantiated argument is recomputed from scratch through lemma selection at the same
      // position.
      if(inst.subst.isEmpty && orig_lemma.free.nonEmpty) {
        System.err.println("Warning: rg_apply_lemma_rule_arg called with empty substitution. Should not happen.")
        return rg_apply_lemma_rule_given_lem(check_unique_lemma)(seq0, goalinfo, testres, devinfo, specinstopt, lemmaname, orig_lemma, fpos)
      }
      val csig = devinfo.get_unitinfo.unitinfocursig
      val specvars = csig.xovlist

      // Turns specification variables into static ones; used for the rely and guarantee premises,
      // which keep trivial formulas.
      def static_seq(seq : Seq, removetrivial : Boolean = true) : Seq =
        MakeStaticSeq.static_seq_specvars_step(seq, specvars, removetrivial)

      val seq = ListFct.rotate_rule(List(fpos), seq0).prem(1)

      // flexible variables of the goal are mapped to static ones holding their old values
      val (seq_flexvars, seq_statvars) = seq.free.partition(_.flexiblep)
      // An antecedent equation between a flexible and a static variable shows that the static one
      // already holds the flexible one's old value; equations with both or neither flexible are
      // ignored.
      val flexstatpairs = seq.ant.flatMap(phi => phi match {
        case Eq(x : Xov, y : Xov) =>
          if (x.flexiblep) { if (y.flexiblep) None else Some((x, y)) }
          else if (y.flexiblep) Some((y, x)) else None
        case _ => None
      })
      // The remaining flexible variables get new static variables, and seq_newstatvars lines up
      // with seq_flexvars. For flexible variables [x, y] and antecedent x = x0, x maps to x0 and y
      // to a fresh static y1.
      val restflexvars = Primitive.detdifference(seq_flexvars, Primitive.fsts(flexstatpairs))
      val newreststatvs = Variables.get_new_static_vars_if_needed(restflexvars, seq.allvars, seq.allvars, devinfo)
      val seq_newstatvars = seq_flexvars.map { x =>
        val ix = restflexvars.indexOf(x)
        if (ix == -1) flexstatpairs.find(_._1 == x).get._2 else newreststatvs(ix)
      }
      val post_mapping = seq_flexvars.zip(seq_newstatvars)

      val Seq(gamma, phi :: delta) = seq
      val Rgfma(phi_vl, phi_rely_raw, phi_guar0, phi_inv0, phi_optruns, phi_prog, phi_post, phi_excs) = phi
      val rgType = phi_prog.typ
      // The rely is split into its plain part and countdown variables; any rely conjunct fitting
      // neither part is an internal error.
      val (phi_rely0, countdownvs, illegalrelys) = phi_rely_raw.split_rely_countdownvars
      if (illegalrelys.nonEmpty)
        throw Typeerror("Internal error: Illegal rely conditions in goal: " + illegalrelys.mkString(", "))

      // Conjuncts of antecedent always-formulas strengthen the goal's own conditions. Relies
      // stated under "not last step" count as relies too.
      val alwaysfmas = gamma.filterType[Alw].map(_.fma).flatMap(_.split_conjunction)
      val always_relys0 = alwaysfmas.filter(fma => isRely(fma))
      val always_relys1 = alwaysfmas.collect { case Imp(Neg(Laststep), fma) if isRely(fma) => fma }
      val always_guars = alwaysfmas.filter(fma => isGuar(fma))
      val always_invs = alwaysfmas.filter(fma => isInv(fma))
      val phi_inv = FormulaFct.mk_t_f_conjunction(phi_inv0 :: always_invs)
      val phi_rely = FormulaFct.mk_t_f_conjunction(phi_rely0 :: always_relys0 ::: always_relys1)
      val phi_guar = FormulaFct.mk_t_f_conjunction(phi_guar0 :: always_guars)

      // The goal's program must start with a call; the statements after it remain for the
      // continuation premise.
      val (phi_call : Call) :: stmts = phi_prog.flatten_comp
      val phi_apl = phi_call.apl
      val phi_refout = phi_apl.avarparams ::: phi_apl.aoutparams

      val (lem_pres, lem_phi) = dl_to_rg_lemma(orig_lem_pres, orig_lem_phi, seq, specvars)
      val lemma = Seq(lem_pres, List(lem_phi))
      // The converted lemma must be about the very procedure of the goal's call, or the pattern
      // match throws.
      val Rgfma(lem_vl, lem_rely, lem_guar, lem_inv, lem_optrun, lem_call @ Call(phi_call.proc, lem_apl), lem_post, lem_excs) = lem_phi

      val lem_refout = Basicfuns.el2xl(lem_apl.avarparams ::: lem_apl.aoutparams)
      val tysub = inst.tysubst
      val sub = inst.subst
      // The substitution is split into flexible and static keys, and the flexible part further
      // into the lemma's reference/output variables and the rest.
      val (flexsub, statsub) = sub.partition(_._1.flexiblep)
      val (refoutsub, flexrestsub) = flexsub.partition(x => lem_refout.contains(x._1))
      val missingrefoutsubstvars = Primitive.detdifference(lem_refout, refoutsub.keySet.toList)
      if (missingrefoutsubstvars.nonEmpty)
        throw Typeerror("Internal error: No substitution for reference/output parameters " + missingrefoutsubstvars.mkString(", "))
      // Lemma and goal reference/output parameters are paired by position, and each must be mapped
      // onto its partner exactly.
      val illegalrefoutsubstvars = lem_refout.zip(phi_refout).filter(x => refoutsub(x._1) != x._2)
      if (illegalrefoutsubstvars.nonEmpty)
        throw Typeerror("Internal error: Reference/output parameters of lemma are not substituted with the ones of the goal: "
          + Primitive.fsts(illegalrefoutsubstvars).mkString(", "))
      // The lemma's other frame variables must be mapped to flexible variables, which then count
      // as frame variables of the goal.
      val restlemvl_instvars = Primitive.detdifference(lem_vl, lem_refout).map(x => flexsub(x))
      val illegalrestsubstvars = restlemvl_instvars.filterNot(x => x.xovp && x.flexiblep)
      if (illegalrestsubstvars.nonEmpty)
        throw Typeerror("Internal error: frame variables of lemma are not substituted with variables" + illegalrestsubstvars.mkString(", "))

      // In the targets of static variables, flexible goal variables are replaced by their static
      // old-value counterparts, so these targets describe the state before the call.
      val adjstatsub = statsub.map(xt => xt._1 -> xt._2.repl(seq_flexvars, seq_newstatvars, true))
      val adjsub = flexsub ++ adjstatsub
      val inst_lem_pres0 = lem_pres.map(_.inst_expr(adjsub, tysub, true, false))
      val inst_lem_valps = lem_apl.avalueparamsAsExprs.map(_.inst_expr(adjsub, tysub, true, false))
      // For each value argument where the instantiated lemma argument differs from the goal's, an
      // equation between them becomes an extra precondition, e.g. n + 1 = m when the lemma expects
      // n + 1 and the goal passes m.
      val additional_pres = Primitive.FlatMap2((x : Expr, y : Expr) => if (x == y) Nil else List(Eq(x, y)),
                                               inst_lem_valps, phi_apl.avalueparamsAsExprs)
      // Every argument of the goal call must be defined.
      val defined_pres = phi_apl.allparamsAsExprs.map(_.delta)
      val inst_lem_pres = defined_pres ::: additional_pres ::: inst_lem_pres0
      // Only conjuncts of the postcondition over unprimed variables in predicate logic are kept,
      // without trivial t = t. They later become assumptions of the continuation.
      val inst_lem_posts_pl = lem_post.inst_expr(adjsub, tysub, true, false).split_conjunction
        .filter(x => x.unprimedplfmap && !(x.eqp && x.term1 == x.term2))
      val phi_framevars = phi_refout.map(_.top_fctvar) ::: Basicfuns.el2xl(restlemvl_instvars)
      val inst_lem_inv = lem_inv.inst_expr(adjsub, tysub, true, false)
      val inst_lem_optrun = lem_optrun.map(_.inst_expr(adjsub, tysub, true, false))
      val inst_lem_rely0 = lem_rely.inst_expr(adjsub, tysub, true, false)
      // Goal variables that the call never assigns; the lemma's guarantee is strengthened with x'
      // = x for each of them.
      val unchanged_call = Primitive.detdifference_eq(phi.vl, phi_call.asgv)
      val unchanged_call_primeeqs = unchanged_call.map(variable => Eq(Prime(variable), variable))
      val inst_lem_guar0 = FormulaFct.mk_t_f_conjunction(lem_guar.inst_expr(adjsub, tysub, true, false) :: unchanged_call_primeeqs)
      // Only exception specifications tied to an operation yield exception premises.
      val inst_lem_excs = lem_excs.flatMap {
        case OpExceptionSpecification(op, fma) => Some((op, fma.inst_expr(adjsub, tysub, true, false)))
        case _ => None
      }

      // reference/output parameters that are accessed through further flexible variables
      val (flexaccforms, flexaccformvs) = phi_refout.flatMap { x =>
        val rvars = Primitive.remove(x.top_fctvar, x.free.filter(_.flexiblep))
        if (rvars.nonEmpty) List((x, rvars)) else Nil
      }.unzip
      val accessformrestvars = flexaccformvs.flatten.distinct
      val (inst_lem_rely, inst_lem_guar) =
        if (accessformrestvars.isEmpty) (inst_lem_rely0, inst_lem_guar0)
        else {
          val accessvarsrely = FormulaFct.mk_conjunction(accessformrestvars.map(v => Eq(Prime(v), Dprime(v))))
          val addguar = FormulaFct.mk_conjunction(flexaccforms.map { x =>
            val (topf, modterm) = x.shift_var_term(x.prime_plfma)
            Eq(Prime(topf), modterm)
          })
          (Con(inst_lem_rely0, accessvarsrely), Con(inst_lem_guar0, addguar))
        }

      val inst_lem_invp = inst_lem_inv.prime_plfma
      val inst_lem_invd = inst_lem_inv.dprime_plfma
      // The full guarantee demands that each program step keeps the invariant (inv -> inv'), and
      // the full rely the same for environment steps (inv' -> inv'').
      val inst_lem_fullguar = FormulaFct.mk_t_f_con(inst_lem_guar, FormulaFct.mk_t_f_imp(inst_lem_inv, inst_lem_invp))
      val inst_lem_fullrely = FormulaFct.mk_t_f_con(inst_lem_rely, FormulaFct.mk_t_f_imp(inst_lem_invp, inst_lem_invd))
      val phi_invp = phi_inv.prime_plfma
      val phi_invp0 = phi_inv0.prime_plfma
      val phi_invd = phi_inv.dprime_plfma
      // The goal's full guarantee uses only its own guarantee and invariant, without the
      // always-conjuncts taken from the antecedent.
      val phi_fullguar0 = FormulaFct.mk_t_f_con(phi_guar0, FormulaFct.mk_t_f_imp(phi_inv0, phi_invp0))
      val phi_fullrely = FormulaFct.mk_t_f_con(phi_rely, FormulaFct.mk_t_f_imp(phi_invp, phi_invd))
      // Ties each remaining flexible variable to its new static variable, i.e. to its value before
      // the call.
      val initEqs = Exprfuns.mk_con_equation(restflexvars, newreststatvs)

      // Given the initial-value equations and that unassigned variables never change, the
      // instantiated lemma preconditions and the lemma invariant must hold.
      val lemma_pre_inv_prem = Seq(gamma,
        FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_con(initEqs, Alw(FormulaFct.mk_conjunction(unchanged_call_primeeqs))),
                              FormulaFct.mk_t_f_con(FormulaFct.mk_t_f_conjunction(inst_lem_pres), inst_lem_inv)) :: delta)
      // Under the goal's rely and invariants, the lemma's full rely must follow. The context is
      // restricted by Decompose.restrict_phi_postfixstep.
      val rely_prem = static_seq(Seq(gamma.map(Decompose.restrict_phi_postfixstep(_, true)),
        FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_conjunction(List(phi_inv.prime_plfma, phi_fullrely, inst_lem_invp, inst_lem_invd)),
                              inst_lem_fullrely) :: delta.map(Decompose.restrict_phi_postfixstep(_, false))), false)
      // The lemma invariant and full guarantee must imply the goal's full guarantee.
      val guar_prem = static_seq(Seq(gamma.map(Decompose.restrict_phi_postfixstep(_, true)),
        FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_con(inst_lem_inv, inst_lem_fullguar), phi_fullguar0)
          :: delta.map(Decompose.restrict_phi_postfixstep(_, false))), false)
      // Given the same initial assumptions, the lemma invariant must imply the goal invariant.
      val inv_prem = Seq(gamma,
        FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_con(FormulaFct.mk_t_f_con(initEqs, Alw(FormulaFct.mk_conjunction(unchanged_call_primeeqs))),
                                                    inst_lem_inv), phi_inv) :: delta)
      // Only for rg diamond goals: the goal's run condition and invariant must imply the lemma's
      // instantiated run condition, which is true if the lemma has none.
      val run_prem = if (phi.rgdiap) {
        val lem_run = lem_optrun.getOrElse(GlobalSig.true_op)
        Some(Seq(Nil, List(FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_con(phi.run, phi_inv),
                                                 inst_lem_optrun.getOrElse(GlobalSig.true_op)))))
      } else None

      // Summarises any number of steps by call and environment. With countdown variables, each
      // must also strictly decrease (x' < x).
      val transRG0 = strongest_reflexive_transitive_union(phi_fullrely, inst_lem_fullguar)
      val transRG = if (countdownvs.nonEmpty)
        Exprfuns.mkcon(FormulaFct.mk_conjunction(countdownvs.map(x => Ap(GlobalSig.nat_less_op, List(Prime(x), x)))), transRG0)
      else transRG0
      // Primed variables become current values, and current flexible values become the old static
      // values, so the relation reads "from the state before the call to now".
      val post_mapping_ext = seq_flexvars.map(x => (Prime(x), x)) ::: post_mapping
      val transitiveRG = transRG.mapping_apply_expr(post_mapping_ext)
      val indhyppos = if (goalinfo.indhypp) seq.get_indhyppos(goalinfo) else 0
      val inst_lem_pres_pl = inst_lem_pres.filter(_.unprimedplfmap)
      // The preconditions over unprimed variables are moved into the state before the call.
      val inst_lem_pre_oldstate = FormulaFct.mk_conjunction(inst_lem_pres_pl).mapping_apply_expr(post_mapping)
      val new_pre = FormulaFct.mk_t_f_conjunction(inst_lem_pre_oldstate :: inst_lem_inv :: phi_inv :: transitiveRG :: inst_lem_posts_pl)
      // Used when the call is the whole program, so no formula is left after removing it: in the
      // last step the goal's postcondition must hold, and with definedness also without a pending
      // exception.
      val post_final_fma = Imp(if (GlobalOptions.tlwithdefinedness) Con(Laststep, Neg(new LastExc(None))) else Laststep, phi.fma)
      val newrgfma = Basicfuns.orl(phi.repl_leading_stm_phi(None, true), post_final_fma)
      val new_phi = FormulaFct.mk_t_f_imp(new_pre, newrgfma)
      // The continuation premise assumes everything known after the call and proves the goal's
      // rest program.
      val call_prem = CompoundSplit.restrict_sucpos_seq(1, new_phi, seq, indhyppos,
        Decompose.restrict_phi_postfix_gen(Some((seq_flexvars, seq_newstatvars))) _)
      // For each exception operation the continuation starts with a throw of that operation,
      // assuming the lemma's exception condition instead of its postcondition.
      val exc_prems = inst_lem_excs.map { case (op, excfma) =>
        val exc_pre = FormulaFct.mk_t_f_conjunction(inst_lem_pre_oldstate :: inst_lem_inv :: phi_inv :: transitiveRG
          :: excfma.split_conjunction.filter(_.unprimedplfmap))
        val exc_rgfma = phi.repl_leading_stm_phi(Some(Throw0(op, rgType)), false)
        val exc_phi = FormulaFct.mk_t_f_imp(exc_pre, exc_rgfma)
        CompoundSplit.restrict_sucpos_seq(1, exc_phi, seq, indhyppos,
          Decompose.restrict_phi_postfix_gen(Some((seq_flexvars, seq_newstatvars))) _)
      }

      // The substitution is recorded in the lemma premise's goal info so the lemma can be traced
      // back to its specification instance.
      val (suv, sut) = sub.toList.unzip
      val substli = new Substlist(suv, sut)
      val lemma_gtypeinfo : Goaltypeinfo = specinstopt match {
        case Some((specname, instname)) => new Pllemmagoaltypeinfo(orig_lemma, substli, specname, instname, lemmaname)
        case None => new Lemmagoaltypeinfo(lemmaname)
      }
      val lemma_ginfo = Goalinfo.default_goalinfo.setGoaltypeinfo(lemma_gtypeinfo)
      val relguarginfo = goalinfo.setAntfmainfos(Nil).setSucfmainfos(List(Fmainfo.default_fmainfo(false))).setIndhypinfos(Nil)
      // The goal infos below must line up one-to-one with this list.
      val allprems = orig_lemma :: lemma_pre_inv_prem :: rely_prem :: guar_prem :: inv_prem :: run_prem.toList ::: call_prem :: exc_prems
      // For diamonds the sixth entry belongs to the run premise, whose antecedent is empty, so it
      // carries no antecedent or induction-hypothesis infos. The call premise follows as fromrule
      // 6.
      val allginfos_dia = List(lemma_ginfo, goalinfo.setFromrule(1), goalinfo.setFromrule(2), goalinfo.setFromrule(3),
                               goalinfo.setFromrule(4), relguarginfo.setFromrule(5), goalinfo.setFromrule(6))
      val allginfos_box = List(lemma_ginfo, goalinfo.setFromrule(1), goalinfo.setFromrule(2), goalinfo.setFromrule(3),
                               goalinfo.setFromrule(4), goalinfo.setFromrule(5))
      // Exception premises are numbered after the fixed ones, from 7 for diamonds and from 6 for
      // boxes.
      val excspecprems_fromrule_init = if (phi.rgdiap) allginfos_dia.size else allginfos_box.size
      val allginfos_excspecprems = exc_prems.zipWithIndex.map(seqidx => goalinfo.setFromrule(excspecprems_fromrule_init + seqidx._2))
      val allginfos = (if (phi.rgdiap) allginfos_dia else allginfos_box) ::: allginfos_excspecprems
      val tree = TreeConstrs.mkvtree(seq, allprems, new Text("apply rg lemma"))
      Ruleresult("apply rg lemma", tree, Refineredtype, rulearg, Newinfosrestarg(allginfos), Oktestres)
    } else {
      // An empty argument means the first succedent formula. Positions in the antecedent or beyond
      // the succedent are rejected before the lemmas for that formula are collected.
      val fpos = if(rulearg.emptyargp) Fmapos(Rightloc, 1) else rulearg.thefmapos
      if(!fpos.theloc.rightlocp) throw Typeerror("apply rg lemma not implemented for position in antecedent")
      if(fpos.thepos > seq0.suc.length) throw Typeerror("Internal error: position is larger than length of succedent in apply rg lemma")
      val rglems = getAllRgLemmasForFma(seq0.suc(fpos.thepos - 1), devinfo)
      if(rglems.isEmpty) throw Typeerror("Internal error: no rg lemmas for given position in apply rg lemma")
      rg_apply_lemma_rule_given_pos(check_unique_lemma)(seq0, goalinfo, testres, devinfo, fpos, rglems)
    }
  }
}
