/*
 * Implements the "rg invariant right" rule for a rely-guarantee box or diamond whose leading
 * statement is a while loop. The test functions decide applicability, either from the formula
 * alone or from an invariant argument or annotation. The rule finds the invariant from a rule
 * argument, an annotation on the loop body or read_invariant. It strengthens the invariant with
 * phi.inv and with old-value equations for variables that neither the loop nor the environment
 * changes. It then builds three premises: the invariant holds on entry, one iteration preserves it
 * (and, for a diamond, decreases a bound term), and the invariant with a false loop test proves
 * the rest of the formula.
 */
package kiv.tlrule

import kiv.expr._
import kiv.prog._
import kiv.rule.{Fmapos, Fmaposrestarg, Notestres, Oktestres, Refineredtype, Rightloc, Rulearg, Ruleresult, _}
import kiv.tl._
import kiv.util._
import kiv.util.Basicfuns._
import kiv.util.ScalaExtensions._
import kiv.lemmabase.SpeclemmabaseList
import kiv.signature.GlobalSig
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Text, TreeConstrs}
import kiv.proof.Extrafmas
import scala.annotation.tailrec
import scala.collection.mutable.ListBuffer

/**
 * Rules for rely guarantee while loops
 * We use strong invariants here (phi => inv)
 */

object RGInvariant {
  /**
   * rg invariant right is applicable to a rg box or diamond with a leading while loop
   */
  def rg_inv_pred(phi : Expr, devinfo: Devinfo) : Boolean = rg_while_r_test_phi(phi);

  /**
   * Lifts rg_inv_pred through RuleGenerator.gen_test_right, so only the leading-while shape of a
   * succedent formula is checked here.
   */
  def rg_inv_r_test(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult =
    RuleGenerator.gen_test_right(rg_inv_pred _)(x0, x1, x2);

  /**
   * Stricter check used for empty or position-only arguments: besides the leading while, the first
   * body statement must be Annotated or Labeled3, and at least one assertion in scope for the
   * current proof must satisfy anyinvassertp; any other first statement returns false at once.
   */
  def rg_inv_r_strongtest_pred(phi : Expr, devinfo : Devinfo) : Boolean = {
    if (rg_while_r_test_phi(phi)) {
      val whileProg = phi.leading_seq_stm_phi
      val body = whileProg.prog
      // Compositions are flattened first, so the annotation is looked for on the first statement
      // even when the body is nested compositions.
      val stm = body.flatten_comp.head
      val assertions = stm match {
        case aa : Annotated  => aa.assertionlist
        case fa : Labeled3 => SpecAssertions.specassertionsforlabel(fa.label, fa.proc, fa.substlist, devinfo)
        case _  => return false
      }
      val sysinfo = devinfo.rsys
      val proofname = sysinfo.proofname
      // Only the first component, the assertions in scope for this proof and unit, is used.
      val (asserts, _ ) = AnnotationRule.getAssertionsInScope(devinfo.devinfosysinfo.proofname, devinfo.devinfosysinfo.sysunitname.name, assertions, true)
      asserts.exists(a => a.anyinvassertp)
    } else {
      false
    }
  }

  /**
   * An explicit invariant argument is accepted only if its formula is an assertion. A diamond also
   * needs a bound in the argument, since termination cannot be shown otherwise; a box needs none.
   */
  def rg_inv_r_test_arg(seq: Seq, ginfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg): Testresult = rulearg match {
    case a if (a.emptyargp || a.fmaposargp) => RuleGenerator.gen_test_arg_right(rg_inv_r_strongtest_pred _)(seq, ginfo, devinfo, rulearg)
    case a if a.whileinvariantargp || a.whileinvariantextargp =>
      val phi = seq.select_fpos(rulearg.thefmapos)
      if (rulearg.thefma.assertionp && rg_while_r_test_phi(phi)) {
        if (phi.rgboxp || (phi.rgdiap && rulearg.whileboundopt.isDefined))  Oktestres
        else Notestres
      }
      else Notestres
    case _ => Notestres
  }

  /**
   * The leading statement must be while or itlwhile, and its test must be an expression; orl makes
   * the result false when the lookup inside it fails.
   */
  def rg_while_r_test_phi(phi : Expr) : Boolean = ((phi.rgboxp || phi.rgdiap) && orl({
    val stm = phi.leading_seq_stm_phi
    (stm.whilep || stm.itlwhilep) && stm.bxp.exprp
  }, false))

  /**
   * For a box the rule fills this with true formulas and no new variables. For a diamond, indLs
   * says the bound term is less than its copy over fresh static variables, and indEquation ties
   * the replaced variables to those statics.
   */
  private case class RGBoundData(indLs : Expr, indEquation: Expr, forbiddenVars : List[Xov], indTerm : Expr, wfboundVars : List[Xov])

  /**
   * Matches x' = x'' or x'' = x' (or the equivalence form), i.e. the primed and double-primed
   * copies of one variable kept equal, and returns that variable.
   */
  def eqPDVar(fma : Expr) : Option[Xov] = fma match {
    case FormulaPattern.Equal(Prime(x), Dprime(y)) if x == y => Some(x)
    case FormulaPattern.Equal(Dprime(x), Prime(y)) if x == y => Some(x)
    case FormulaPattern.Equiv(Prime(x), Dprime(y)) if x == y => Some(x)
    case FormulaPattern.Equiv(Dprime(x), Prime(y)) if x == y => Some(x)
    case _ => None
  }

  def findEqualVars(xov : Xov, varEqs : List[(Xov, Xov)]) : List[Xov] = findEqualVars(List(xov), varEqs)

  /**
   * Closes vars under the equations. Each pass moves every equation that touches the current set
   * into it, keeps the others, and recurses until a pass adds nothing. Termination holds because
   * the equation list shrinks whenever something is found. Example: vars [a], eqs [(b,c),(a,b)]:
   * pass 1 keeps (b,c) and adds b; pass 2 adds c; pass 3 returns [a,b,c]. An equation whose two
   * sides are both already known adds a duplicate.
   */
  @tailrec
  def findEqualVars(vars: List[Xov], varEqs : List[(Xov, Xov)]) : List[Xov] = {
    val newvars = ListBuffer[Xov]() ++ vars
    var foundp = false
    val restVarEqs = varEqs.filter({ case (x,y) =>
      if(newvars.contains(x)){
        newvars += y
        foundp = true
        false
      } else if(newvars.contains(y)){
        newvars += x
        foundp = true
        false
      } else true
    })
    if(!foundp) newvars.toList else findEqualVars(newvars.toList, restVarEqs)
  }

  /**
   * Collects variables from every conjunct of the form handled by eqPDVar.
   */
  def eqPDpVars(fma : Expr) : List[Xov] = fma.split_conjunction.flatMap(eqPDVar)

  /**
   * Only the antecedent's always-formulas count, as they constrain every environment step.
   */
  def unchangedEnv(ant : List[Expr]) : List[Xov] = ant.filterType[Alw].map(_.fma).flatMap(eqPDpVars)

  /**
   * Uses true as the rely, which matches no equation and so adds no variables.
   */
  def unchangedSystemEnv(vl : List[Xov], alpha : PExpr, gamma : List[Expr]) : List[Xov] =
    unchangedSystemEnv(vl, alpha, GlobalSig.true_op, gamma)

  def unchangedSystemEnv(vl : List[Xov],
                         alpha : PExpr,
                         rely : Expr,
                         gamma : List[Expr]) : List[Xov] = {
    // A variable counts as unchanged if the program never assigns it and either the
    // always-formulas in gamma or the rely keep it equal across steps.
    val unassigned = Primitive.detdifference_eq(vl, alpha.asgv)
    val unchangedenv = unchangedEnv(gamma)
    val unchangedrely = eqPDpVars(rely)
    Primitive.detintersection_eq(unassigned, Primitive.detunion_eq(unchangedenv, unchangedrely))
  }

  /**
   * Builds the three premises described in the file overview. It also returns the rule arguments
   * actually used, so the step can be replayed.
   */
  def rg_inv_r_rule_arg(seq: Seq, goalInfo: Goalinfo, testResult: Testresult, devInfo: Devinfo, ruleArguments: Rulearg) : Ruleresult =
  {
    val unitinfo = devInfo.get_unitinfo
    val systemInfo = unitinfo.unitinfosysinfo
    val csig = unitinfo.unitinfocursig
    val base = devInfo.devinfobase
    val position : Fmapos =
      if(ruleArguments.fmaposargp || ruleArguments.fmafmaposargp ||
         ruleArguments.whileinvariantargp || ruleArguments.whileinvariantextargp) ruleArguments.thefmapos
      else Fmapos(Rightloc,1)
    // Rotating brings the chosen formula to the first succedent position, which the match on
    // newSeq.suc below relies on.
    val newSeq = ListFct.rotate_rule(List(position), seq).prem(1)
    val gamma = newSeq.ant
    val (phi, delta) = newSeq.suc match { case p :: delta => (p, delta) }
    val seqFree = newSeq.free
    val seqVars = newSeq.vars
    val seqFlexvars = seqFree.filter(_.flexiblep)
    val alpha = phi.leading_stm_tlphi
    // Only a diamond must show that the loop terminates, so only it needs a bound.
    val bound_neededp = !phi.rgboxp
    val alphaBody = alpha.prog
    val alphabxp = alpha.bxp.asInstanceOf[Expr]
    // With an explicit invariant argument the body is used as it is. Otherwise the annotation on
    // the first statement becomes the argument and is stripped from the body.
    val (arg, body) = ruleArguments match {
      case a if a.whileinvariantargp || a.whileinvariantextargp => (ruleArguments, alphaBody)
      case _ =>
        val stmts = alphaBody.flatten_comp
        val (assertions, body) = stmts.head match {
          case fa : Annotated  => (fa.assertionlist, ProgFct.mk_comp(fa.optProg.toList ++ stmts.tail))
          case fa : Labeled3 =>
            val rawassertions = SpecAssertions.specassertionsforlabel(fa.label, fa.proc, fa.substlist, devInfo)
            val assertions = rawassertions.map(_.subst_assertion(fa.substlist.suvarlist, fa.substlist.sutermlist, true, false))
            (assertions, ProgFct.mk_comp(fa.optProg.toList ++ stmts.tail))
          case _ => (Nil, alphaBody)
        }
        val (assertionsForThisLemma, _) = AnnotationRule.getAssertionsInScope(systemInfo.proofname, systemInfo.sysunitname.name, assertions, true)
        // Exactly one invariant assertion gives a plain argument. An invariant followed only by
        // assume-invariant assertions gives the extended argument, with their conjunction. Any
        // other item after the invariant throws Brancherror, and other lists keep the caller's
        // argument.
        val rulearg = assertionsForThisLemma match {
          case List(InvariantAssertion(_, whileinv, exceptions, optwf)) =>
            Whileinvariantarg(whileinv, position, optwf, exceptions)
          case InvariantAssertion(_, whileinv, exceptions, optwf) :: assumeinvasserts =>
            val assumeInvs = assumeinvasserts map { case a : AssumeInvariantAssertion => a.invariant
                                                    case _ => throw new Brancherror }
            Whileinvariantextarg(whileinv, position, optwf, exceptions, FormulaFct.mk_t_f_conjunction(assumeInvs))
          case _ => ruleArguments
        }
        (rulearg, body)
    }

    val invariant = if(arg.fmaargp || arg.fmafmaposargp || arg.whileinvariantargp || arg.whileinvariantextargp) arg.thefma
    else kiv.rule.WhileRules.read_invariant(seqFree, csig, systemInfo, base, devInfo.devinfodvg)
    val assumeInvariant = if (arg.whileinvariantextargp) arg.theassumefma else GlobalSig.true_op
    val forbiddenVars0 = Primitive.detunion_eq(seq.vars, invariant.allvars)

    val boundData =
      if (!bound_neededp) {
        RGBoundData(GlobalSig.true_op, GlobalSig.true_op, forbiddenVars0, GlobalSig.true_op, Nil)
      } else {
        /* we determine the bound that guarantees termination of the while loop
          * we also generate the new symbols for the term, the equation, and the new relation symbol */
        val datas = systemInfo.sysdatas
        val lprds = base.get_lprds_from_base ::: SpeclemmabaseList.toSpeclemmabaseList(datas.speclemmabases).lprds_of_specbases
        val preds = lprds.map(_.argtypes.head)
        val lsizefcts = base.get_sizefcts ::: SpeclemmabaseList.toSpeclemmabaseList(datas.speclemmabases).sizefcts_of_specs
        val exInvVars = if(invariant.exp) invariant.vl else Nil
        val seqExInvVars = Primitive.detunion_eq(seqFree, exInvVars)
        // A bound from the argument is used only if some less-predicate exists for its type.
        // Otherwise one is derived from the loop test and the variables the loop assigns.
        val indTerm = {
          if ((arg.whileinvariantargp || arg.whileinvariantextargp) && arg.whileboundopt.isDefined &&
          preds.contains(arg.whileboundopt.get.typ))
            arg.whileboundopt.get
          else {
            val bounds = FormulaFct.get_good_whilebounds(alpha.bxp, alpha.prog.asgvars, seqExInvVars, preds, lsizefcts)
            kiv.rule.WhileRules.get_invariant_bound(seqExInvVars, bounds, preds, systemInfo, csig)
          }
        }
        val indTermAllVars = indTerm.allvars
        val indTermFree = indTerm.free
        /* free variables of the bound term that are not bound by the invariant
         * are replaced with new static variables */
        val modifiedVars = Primitive.detdifference_eq(indTermFree, exInvVars)
        val forbiddenVars = Primitive.detunion_eq(forbiddenVars0, indTermAllVars)
        val newVars = Variables.get_new_static_vars_if_needed(modifiedVars, seqVars, forbiddenVars, devInfo)
        val indTermWithReplVars = indTerm.repl(modifiedVars, newVars, true)
        val indEquation = Exprfuns.mk_con_equation(modifiedVars, newVars)
        val lessPred = lprds.find(a_prd => (a_prd.argtypes.head == indTerm.typ)).getOrElse(Basicfuns.fail)
        val indLs = ExprConstrs.mkpred(lessPred.toInstOp, indTerm :: indTermWithReplVars :: Nil)
        RGBoundData(indLs, indEquation, Primitive.detunion_eq(forbiddenVars, newVars), indTerm, newVars)
      }
    val unchangedvars = unchangedSystemEnv(phi.vl, alphaBody, phi.rely, gamma)
    // Each unchanged variable x yields x = old x. Variable-to-variable equations in gamma between
    // two unchanged variables are kept in the invariant too.
    val eqs = unchangedvars map (a => FormulaPattern.Equal(a, OldXov(a)))
    val initial_invariant_eqs = gamma filter  {
      case FormulaPattern.Equal(x : Xov, y : Xov) if ((unchangedvars contains x) && (unchangedvars contains y)) => true
      case FormulaPattern.Equiv(x : Xov, y : Xov) if ((unchangedvars contains x) && (unchangedvars contains y)) => true
      case _ => false
    }

    val strongInvariant = FormulaFct.mk_t_f_conjunction((invariant :: phi.inv :: eqs) ++ initial_invariant_eqs)
    /* prem 1: the invariant holds initially */
     val invOldvars = strongInvariant.oldvars
    val assumeInvOldvars = Primitive.detdifference_eq(assumeInvariant.oldvars, invOldvars)
    val fullInvOldvars = invOldvars:::assumeInvOldvars
    val replAssumeInv = assumeInvariant.replold(fullInvOldvars, fullInvOldvars)
    val replStrongInv = strongInvariant.replold(invOldvars,invOldvars)
    val replInv = invariant.replold(invOldvars, invOldvars)
    // On entry old values equal current ones, so old occurrences are replaced by the same
    // variables before checking the invariant under the assumed invariant.
    val prem1 = TreeConstrs.mkseq(gamma, FormulaFct.mk_t_f_imp(replAssumeInv, replInv) :: delta)

    /* prem 2 and 3 */
    val forbiddenVars = boundData.forbiddenVars
    // Position 0 is used when the goal has no induction hypothesis.
    val indhyppos = if(goalInfo.indhypp) seq.get_indhyppos(goalInfo) else 0
    val varEqs = gamma.flatMap({
      case FormulaPattern.Equ(x : Xov, y : Xov) => List(x -> y)
      case _ => Nil
    })
    val postStaticVars = phi.fma.freestatvars
    // An old variable that, through chains of equations in gamma, equals a static variable free in
    // the postformula reuses that variable. The rest get fresh statics on 231, so the loop
    // premises can still refer to the entry values.
    val (foundInvOldvars, foundStaticVars) = fullInvOldvars.flatMap(x => {
      findEqualVars(x, varEqs).find(postStaticVars.contains).map(y => x -> y)
    }).unzip
    val restInvOldvars = Primitive.detdifference_eq(fullInvOldvars, foundInvOldvars)
    val replInvOldvars = foundInvOldvars ++ restInvOldvars
    val staticInvOldvars = foundStaticVars ++ Variables.get_new_static_vars_if_needed(restInvOldvars, seqVars, forbiddenVars, devInfo)
    val strongInvariantInLoop = strongInvariant.replold(replInvOldvars, staticInvOldvars)
    val invariantInLoop = invariant.replold(replInvOldvars, staticInvOldvars)
    // A conjunction with a true indEquation or indLs leaves the box case without bound
    // obligations. For an existential invariant the bound part goes inside its quantifier.
    val antInv =
      if (strongInvariantInLoop.exp) FormulaFct.mk_t_f_ex(strongInvariantInLoop.vl, FormulaFct.mk_t_f_con(strongInvariantInLoop.fma, boundData.indEquation))
      else FormulaFct.mk_t_f_con(strongInvariantInLoop, boundData.indEquation)
    val sucInv =
      if (invariantInLoop.exp) FormulaFct.mk_t_f_ex(invariantInLoop.vl, FormulaFct.mk_t_f_con(invariantInLoop.fma, boundData.indLs))
      else FormulaFct.mk_t_f_con(invariantInLoop, boundData.indLs)
    val assumeInvariantInLoop = assumeInvariant.replold(replInvOldvars, staticInvOldvars)
    val antFullInv = FormulaFct.mk_t_f_con(assumeInvariantInLoop, antInv)
    val sucFullInv = FormulaFct.mk_t_f_imp(assumeInvariantInLoop, sucInv)
    /* a while loop gets a leading skip in the loop formula */
    val newBody = if(alpha.whilep) Comp(Skip, body) else body
    // The loop formula keeps the rely, guarantee, invariant and exceptions of phi, but its
    // postcondition is the re-established invariant.
    val loopInvFma = if(phi.rgboxp) Rgbox0(phi.vl, phi.rely, phi.guar, phi.inv, newBody, sucFullInv, phi.exceptions)
                  else Rgdia0(phi.vl, phi.rely, phi.guar, phi.inv, phi.run, newBody, sucFullInv, phi.exceptions)

    // Static replacement applies only to unprimed formulas, leaving temporal ones unchanged.
    val staticGamma = gamma map (a => if(a.unprimedplfmap) a.repl(replInvOldvars, staticInvOldvars, true) else a)
    val staticDelta = delta map (a => if(a.unprimedplfmap) a.repl(replInvOldvars, staticInvOldvars, true) else a)
    val newGammaDeltaSeq = Seq(staticGamma, loopInvFma :: staticDelta)

    // Premise 2: restricting to the infix part gives the body run once, started where the
    // invariant, the bound equation and the loop test hold.
    val prem2a =
      CompoundSplit.restrict_sucpos_seq(1,loopInvFma,newGammaDeltaSeq,indhyppos,Decompose.restrict_phi_infix)
    val prem2 = TreeConstrs.mkseq(FormulaFct.mk_t_f_con(antFullInv, alphabxp) :: prem2a.ant, prem2a.suc)
    val restphi = orl(phi.repl_leading_stm_phi(if(alpha.whilep) Some(Skip) else None, true), phi.fma)
    // Premise 3: the remainder of phi after the loop, assuming the invariant and the negated test.
    val prem3a =
      CompoundSplit.restrict_sucpos_seq(1, restphi, newGammaDeltaSeq, indhyppos, Decompose.restrict_phi_postfix)
    val invAfterLoop = FormulaFct.mk_t_f_con(assumeInvariantInLoop, FormulaFct.mk_t_f_con(strongInvariantInLoop, FormulaFct.mk_t_f_neg(alphabxp)))
    val prem3 = TreeConstrs.mkseq(invAfterLoop :: prem3a.ant,prem3a.suc)
    val tree = TreeConstrs.mkvtree(seq, List(prem1, prem2, prem3), Text("invariant right"))
    val boundarg = if(bound_neededp) Some(boundData.indTerm) else None
    val ruleargs = if(assumeInvariant.truep) Whileinvariantarg(invariant, position, boundarg, Nil) else
                                                Whileinvariantextarg(invariant, position, boundarg, Nil, assumeInvariant)
    val invFmas = if(assumeInvariant.truep)  List(invariant) else List(invariant, assumeInvariant)
    // For a diamond the bound term is recorded as the trivial equation t = t alongside the
    // invariants.
    val extraFmasExprs = if(bound_neededp) invFmas:::
      List(FormulaPattern.Eq(boundData.indTerm, boundData.indTerm)) else invFmas
   Ruleresult("rg invariant right", tree, Refineredtype, ruleargs, Fmaposrestarg(position),
     Proofextras(List(Extrafmas(extraFmasExprs))))
  }   /* rg_inv_r_rule_arg */

  /**
   * Combines rg_inv_pred and rg_inv_r_rule_arg through RuleGenerator.gen_rule_right, under the
   * same rule name.
   */
  def rg_inv_r_rule(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("rg invariant right", rg_inv_pred _, rg_inv_r_rule_arg _)(x0, x1, x2, x3)
}
