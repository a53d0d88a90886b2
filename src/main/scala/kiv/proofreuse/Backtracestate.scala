/*
 * Backtracestate values come in three cases: proof, ready and abort states. Each carries a
 * condition typed as a list of expression lists, and the proof and abort cases also carry node
 * info. The base class gives predicate flags that default to false and accessors that throw
 * Typeerror. Each case overrides only its own flag and fields, so callers test a flag such as
 * proofstatep before reading the matching accessor. None of the cases can be saved.
 */
package kiv.proofreuse

import kiv.expr.Expr
import kiv.proof.Seq
import kiv.util.{Fileerror, Typeerror, KivType}

/**
 * Being sealed, all subclasses live in this file, so a match over Proofstate, Readystate and
 * Abortstate is exhaustive.
 */
sealed abstract class Backtracestate extends KivType {
  def backtracestatep = true
  def readystatep = false
  def proofstatep = false
  def abortstatep = false
  /**
   * Any accessor a case does not override throws Typeerror naming the runtime class. For example,
   * calling proofstatesequence on a Readystate fails with "Readystate.proofstatesequence
   * undefined".
   */
  def readystatecondition : List[List[Expr]] = throw Typeerror (List(simpleClassName + ".readystatecondition undefined"))
  def proofstatesequence : Seq = throw Typeerror (List(simpleClassName + ".proofstatesequence undefined"))
  def proofstatecondition : List[List[Expr]] = throw Typeerror (List(simpleClassName + ".proofstatecondition undefined"))
  def proofstateproofp : Boolean = throw Typeerror (List(simpleClassName + ".proofstateproofp undefined"))
  def proofstatenodeinfo : Nodeinfo = throw Typeerror (List(simpleClassName + ".proofstatenodeinfo undefined"))
  def proofstatenodeinfolist : List[Nodeinfo] = throw Typeerror (List(simpleClassName + ".proofstatenodeinfolist undefined"))
  def abortstatecondition : List[List[Expr]] = throw Typeerror (List(simpleClassName + ".abortstatecondition undefined"))
  def abortstatenodeinfo : Nodeinfo = throw Typeerror (List(simpleClassName + ".abortstatenodeinfo undefined"))
  def abortstatenodeinfolist : List[Nodeinfo] = throw Typeerror (List(simpleClassName + ".abortstatenodeinfolist undefined"))
}

case class Proofstate (override val proofstatesequence : Seq,
                       override val proofstatecondition : List[List[Expr]],
                       override val proofstateproofp : Boolean,
                       override val proofstatenodeinfo : Nodeinfo,
                       override val proofstatenodeinfolist : List[Nodeinfo]) extends Backtracestate {
  override def proofstatep = true
  /**
   * Every case throws Fileerror from convertSave, so these states can only live in memory.
   */
  override def convertSave : (String, List[Any]) = throw Fileerror (List("Cannot save Backtracestate"))
}
case class Readystate (override val readystatecondition : List[List[Expr]]) extends Backtracestate {
  override def readystatep = true
  override def convertSave : (String, List[Any]) = throw Fileerror (List("Cannot save Backtracestate"))
}
case class Abortstate (override val abortstatecondition : List[List[Expr]],
                       override val abortstatenodeinfo : Nodeinfo,
                       override val abortstatenodeinfolist : List[Nodeinfo]) extends Backtracestate {
  override def abortstatep = true
  override def convertSave : (String, List[Any]) = throw Fileerror (List("Cannot save Backtracestate"))
}
