package kiv.parser

import kiv.mvmatch._
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.spec.PredefSpecs
import org.junit.Assert._
import org.junit.{Before, Test}

/** The patterns that the lemma modules of the temporal logic (kiv.tl) parse when they load. */
class PatternParseTest {
  @Before def natsig(): Unit = DefNewSig.setcurrentspecsig(PredefSpecs.get_nat_spec())

  private def pat(str: String): PatExpr = Parse.parse_patexpr(str)

  private def prog(str: String): PatPExpr = pat("[: $vl2 | " + str + "]").asInstanceOf[PatVarprogexpr].patprog

  /** $Exc is a function on formulas; f(a \: b; c) is f applied to the conditional. */
  @Test def exceptionWrapperAndConditional(): Unit = {
    assertNotNull(kiv.tl.TLLet.excprg_let0)
    assertNotNull(kiv.tl.RGforall.excrg_box_forall_fair0)
    val PatAp(fct, List(arg)) = pat("$Exc((ex $vl. $psi) \\: $phi; last)")
    assertEquals(GlobalSig.Excmv, fct)
    assertEquals(pat("$Exc(((ex $vl. $psi) ⊃ $phi; last))"), pat("$Exc((ex $vl. $psi) \\: $phi; last)"))
    assertTrue(arg.isInstanceOf[PatAp])
  }

  @Test def throwAndTryCatch(): Unit = {
    assertNotNull(kiv.tl.TryThrow.excprg_throw)
    assertNotNull(kiv.tl.RGtrythrow.excrg_box_try_step_op_lastexc_h1)
    val PatThrow0(op, ty) = prog("throw $op")
    assertEquals((GlobalSig.opmv, GlobalSig.unit_type), (op, ty))
    assertEquals(PatTryCatch(GlobalSig.alphamv, GlobalSig.ehlmv), prog("try { $alpha } catch { $ehl }"))
    val PatTryCatch(_, PatEhl1(List(PatOpHandler(hop, _), PatDefaultHandler(_)))) =
      prog("try { $alpha } catch { $op: skip; default: abort }")
    assertEquals(GlobalSig.opmv, hop)
  }

  /** A diamond without its run formula has the run $Run. */
  @Test def diamondWithoutRun(): Unit = {
    assertNotNull(kiv.tl.RGchoose.excrg_dia_last_por)
    assertEquals(pat("\\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha or $beta \\> ($Phi; $esl)"),
      pat("\\<: $vl2 | $Rely, $Guar, $INV, $alpha or $beta \\> ($Phi; $esl)"))
  }

  /** The right part of an interleaving is, after its label, again an interleaving. */
  @Test def nestedInterleaving(): Unit = {
    assertNotNull(kiv.tl.ExcNfpar.excnfpar_nfilv_true_2)
    val PatNfipar(l1, _, l2, inner) = prog("$tau1 ::- $alpha \\||nf $tau2 ::- $tau ::- { await $phi; $beta } \\||nf $beta")
    assertEquals((GlobalSig.tau1mv, GlobalSig.tau2mv), (l1, l2))
    val PatNfipar(l3, PatComp(PatAwait(bxp), _), _, b) = inner
    assertEquals((GlobalSig.taumv, GlobalSig.phimv, GlobalSig.betamv), (l3, bxp, b))
  }

  /** {prog} star is the program star, as {prog} * is. */
  @Test def programStar(): Unit = {
    assertNotNull(kiv.tl.RGwhilepstar.excrg_box_whl)
    assertEquals(PatPstar(GlobalSig.alphamv), prog("{$alpha} star"))
    assertEquals(prog("{$alpha} *"), prog("{$alpha} star"))
  }
}
