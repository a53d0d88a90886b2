package kiv.expr

import kiv.proof.Seq
import kiv.prog.Prog

/**
 * Tests on sequents.
 */
object TestsFct {

  /** the same formulas on both sides, in the same order */
  def seq_equal(seq1 : Seq, seq2 : Seq) : Boolean = seq1.ant == seq2.ant && seq1.suc == seq2.suc
}

/**
 * Tests on programs.
 */
trait TestsFctProg {
  self: Prog =>

  /** a program is no formula of predicate logic */
  def unprimedplfmap : Boolean = false

  def negate : PExpr = throw kiv.util.Typeerror(List(simpleClassName + ".negate undefined"))
}

/**
 * This trait adds no members; its self-type only limits which type may mix it in.
 */
trait TestsFctNumOp {
  self: NumOp =>

}
