package kiv.tlrule

import kiv.expr.Expr
import kiv.kivstate.Devinfo
import kiv.parser.Parse
import kiv.printer.Prettyprint.xpp
import kiv.proof.{Fmainfo, Goalinfo, TreeConstrs}
import kiv.rule.{Fmaposarg, Fmapos, Leftloc, Notestres, Oktestres, Rightloc}
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.spec.PredefSpecs
import org.junit.Assert._
import org.junit.{Before, Test}

/** The tl rules on program formulas of the nat signature (N is a flexible variable). */
class TlRulesTest {
  @Before def natsig(): Unit = DefNewSig.setcurrentspecsig(PredefSpecs.get_nat_spec())

  private def parse(str: String): Expr = Parse.parse_expr(str, Nil, GlobalSig.readcurrentsig)

  /**
   * The premises and their goal infos of the tl assign rule at fpos, as gen_tlrule_arg makes them
   * (tl assign right/left without definedness).
   */
  private def tl_assign(ant: List[String], suc: List[String], fpos: Fmapos): (List[String], Int) = {
    val seq = TreeConstrs.mkseq(ant.map(parse), suc.map(parse))
    val ginfo = Goalinfo.default_goalinfo().setAntfmainfos(ant.map(_ => Fmainfo.default_fmainfo(true)))
      .setSucfmainfos(suc.map(_ => Fmainfo.default_fmainfo(false)))
    val devinfo = Devinfo.default_devinfo("tl")
    val leftp = fpos.theloc.leftlocp
    val test = if (leftp) AssignRule.tl_assign_l_test(seq, ginfo, devinfo) else AssignRule.tl_assign_r_test(seq, ginfo, devinfo)
    assertEquals(Oktestres, test)
    val restseq = seq.remove_fpos(fpos)
    val rotinfo = ginfo.rotate_fmapos(fpos)
    val tlres = AssignRule.modify_tl_assign_fun_nodelta(leftp)(seq.select_fpos(fpos), restseq, rotinfo, devinfo)
    val res = TLRuleGenerator.calc_ruleresult_from_tlruleresult("tl assign", tlres, seq, restseq, leftp, rotinfo,
                                                                 test, Fmaposarg(fpos), devinfo, true)
    val infos = TLRuleGenerator.generic_update_fun_with_step(res.redtree, ginfo, res.redrestarg)
    (res.redtree.prems.map(xpp(_)), infos.length)
  }

  @Test def tlAssignExecutesTheFirstAssignmentInAStep(): Unit = {
    // right: the last state cannot run the program; the step runs N := N + 1
    assertEquals((List("N = 2, last ⊦ false", "n = 2, true ⊦ [: N | N := 0] and not boolvar and n0 = n + 1"), 2),
                 tl_assign(List("N = 2"), List("[: N | N := N + 1; N := 0]"), Fmapos(Rightloc, 1)))
    // left: the program in the antecedent takes a step, so there is no last state
    assertEquals((List("[: N | N := 6] and not boolvar and n0 = 5, true ⊦ n = 0"), 1),
                 tl_assign(List("[: N | N := 5; N := 6]"), List("N = 0"), Fmapos(Leftloc, 1)))
    assertEquals(Notestres, AssignRule.tl_assign_r_test(TreeConstrs.mkseq(Nil, List(parse("[: N | skip]"))),
                                                        Goalinfo.default_goalinfo(), Devinfo.default_devinfo("tl")))
  }
}
