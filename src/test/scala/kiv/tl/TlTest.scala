package kiv.tl

import kiv.expr.{Expr, Star, Tlprefix, Xov}
import kiv.kivstate.Devinfo
import kiv.mvmatch.PatVl1
import kiv.parser.Parse
import kiv.printer.Prettyprint.xpp
import kiv.proof.{Fmainfo, Goalinfo, Seq, TreeConstrs}
import kiv.prog.{Await, Comp, Prog, ReturnAsg, Skip}
import kiv.rule.Emptyarg
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.spec.PredefSpecs
import org.junit.Assert._
import org.junit.{Before, Test}

/** Temporal formulas of the nat signature (N is a flexible variable): normal forms and the step. */
class TlTest {
  @Before def natsig(): Unit = DefNewSig.setcurrentspecsig(PredefSpecs.get_nat_spec())

  private def parse(str: String): Expr = Parse.parse_expr(str, Nil, GlobalSig.readcurrentsig)

  // the state of fma in the environment env, as a succedent formula (dnf) where sucp
  private def state(env: String, fma: String, sucp: Boolean): Tlstate[Tlseq] = {
    val st = Genrule.mktlstate_simple(Nil, TreeConstrs.mkseq(List(parse(env)), List(parse(fma))))
    if (sucp) StrategyFct.state_invert(st) else st
  }

  // the premises of the step of ant |- suc, as the tl rules build its state
  private def step(ant: List[String], suc: List[String]): List[String] = {
    val seq = TreeConstrs.mkseq(ant.map(parse), suc.map(parse))
    val ginfo = Goalinfo.default_goalinfo().setAntfmainfos(ant.map(_ => Fmainfo.default_fmainfo(true)))
      .setSucfmainfos(suc.map(_ => Fmainfo.default_fmainfo(false)))
    val st = Tlstate(List(seq), 0, false, Nil, Emptyarg, Nil, List(ginfo), seq.vars, seq.allvars, Devinfo.default_devinfo("tl"))
    val res = TLToplevel.tl_calculate_step_fun(st)
    assertEquals(res.st_obj.length, res.st_infos.length)
    res.st_obj.map(xpp(_))
  }

  @Test def temporalSyntaxReadsAsPrinted(): Unit = {
    assertEquals("\\F Boolvar star", xpp(parse("\\F Boolvar star")))
    val pre = parse("Boolvar prefix \\G Boolvar")
    assertTrue(pre.isInstanceOf[Tlprefix])
    assertEquals(pre, parse(xpp(pre)))
    assertTrue(parse("(Boolvar prefix Boolvar) star").isInstanceOf[Star])
    // the forms the rules' lemmas use: the conditional and the strong diamond
    assertEquals(parse("(Boolvar ⊃ true; false)"), parse("(Boolvar :: true; false)"))
    assertEquals(parse("⦉skip⦊ Boolvar"), parse("\\<| skip \\|> Boolvar"))
  }

  @Test def normalFormUnwindsAlwaysAndWrapsNext(): Unit = {
    def nf(env: String, fma: String) =
      xpp(PrepareToplevel.tl_calculate_normalform_fun(state(env, fma, true)).st_obj.tlseq_expr)
    assertEquals("N = 0 and tl-dnf(true, true, \\W \\G N = 0)", nf("not last", "\\G N = 0"))
    assertEquals("tl-dnf(true, true, \\X N = 0)", nf("not last", "\\X N = 0"))
    assertEquals("false", nf("not last", "last"))
    assertEquals("true", nf("last", "last"))
  }

  @Test def stepSplitsLastStateAndNextState(): Unit =
    assertEquals(List("N = N + 1, last ⊦ N = 0", "n0 = n + 1, true ⊦ n = 0 and \\G N = 0"),
                 step(List("N' = N + 1"), List("\\G N = 0")))

  @Test def stepOnlyWhereTheSequentDecidesIt(): Unit =
    assertEquals(List("n1 = n0 + 1 and N = 5, true ⊦ n = n0"),
                 step(List("tl-dnf(N' = N + 1, true, \\X N = 5)"), List("n = N")))

  @Test def existsOfAFlexibleVariableInTheLastStateMovesIntoTheStep(): Unit = {
    val st = state("true", "ex N. tl-dnf(N' = n, true, last)", true)
    assertEquals("tl-dnf(∃ N. N = n, true, last)", xpp(Fol.fol_exx_last_fun(st).st_obj.tlseq_expr))
  }

  @Test def rewriteWithAContextFormula(): Unit = {
    val st = state("\\G N = 0 <-> N = 7", "\\G N = 0", true)
    assertEquals("N = 7", xpp(Genrule.r_apply(Lem.lem_rewrite_ctxt, st).st_obj.tlseq_expr))
  }

  /** exx last (kiv.mvmatch.Mymain): the existential of variables the last state does not use goes. */
  @Test def unusedExistentialGoesInTheLastState(): Unit = {
    val st = Genrule.mktlstate_simple(Nil, TreeConstrs.mkseq(Nil, List(parse("ex Boolvar. tl-dnf(true, true, last)"))))
    assertEquals("tl-dnf(true, true, last)", xpp(Fol.fol_exx_last_fun(st.setSt_dnfp(true)).st_obj.tlseq_expr))
  }

  /** rgbox forall|| over n, m: only the chosen instance leaves the forall, and its frozen copies are bound. */
  @Test def forallOverTwoVariablesSplitsOffOnlyTheChosenInstance(): Unit = {
    val List(n, m, flexn) = List("n", "m", "N").map(parse(_).asInstanceOf[Xov])
    val st = state("true", "true", false).setSt_obj(((List(flexn), List(n, m)), (parse("n + m = N"), Skip: Prog)))
    val ((_, vl2), (psi0, chi)) = RGforall.param_forall_boxdia_app(true)(st).st_obj
    assertEquals("n + m = n1 and not (n = n0 and m = m0)", xpp(psi0))
    assertEquals("N = n1 and n = n0 and m = m0", xpp(chi))
    assertEquals(List("n1", "n0", "m0"), vl2.map(xpp(_)))
  }

  /** The prefix of a sequential composition: an antecedent step formula with not last as a disjunct is guarded. */
  @Test def stepFormulaOfThePrefixIsGuardedByNotLast(): Unit =
    assertEquals("not last -> not last or N' = N + 1", xpp(Decompose.restrict_phi_prefix(parse("not last or N' = N + 1"), true)))

  /** An await that a body returning no value starts with blocks the whole program (a step). */
  @Test def awaitInABodyThatReturnsNoValueBlocks(): Unit = {
    val p = ReturnAsg(None, Comp(Await(parse("N = 0")), Skip))
    assertEquals((p, true), p.repl_leading_blawait)
  }

  /** A lemma under forall n: a context formula that mentions n drops out, one without n stays. */
  @Test def forallLemmaKeepsOnlyContextWithoutTheBoundVariable(): Unit = {
    val modf = StrategyFct.s_lem_all_modf(PatVl1(List(parse("n").asInstanceOf[Xov])))
    assertEquals(List("true", "\\G N = 0"), List("\\G N = n", "\\G N = 0").map(f => xpp(modf(parse(f)))))
  }
}
