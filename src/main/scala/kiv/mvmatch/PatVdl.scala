/*
 * Models patterns for variable-declaration lists in three forms: a fixed list of declaration
 * patterns, a lone metavariable, or a metavariable between a prefix and a suffix list. The cases
 * set their own predicates and accessors, and the base class throws Typeerror for accessors a case
 * lacks.
 */
package kiv.mvmatch

import kiv.command.PatternsPatVdl
import kiv.prog._
import kiv.util._
import kiv.printer.{Prepobj, Prepenv}
import kiv.signature._

sealed abstract class PatVdl extends KivType with CurrentsigPatVdl with PatternsPatVdl with PatMatchingPatVdl with ApplyPatMatchPatVdl with CompApplyPatMatchPatVdl with CompPatMatchingPatVdl with Pat[List[Vdecl]] {
  /**
   * True when every concrete PatVdecl passes is_tl_patvdecl; a bare Vdlmv has no concrete entries,
   * so it passes.
   */
  def is_tl_patvdl : Boolean = {
    this match {
      case PatVdl1(vdl) => vdl.forall(_.is_tl_patvdecl)
      case _:Vdlmv => true
      case PatVdl3(vdl1,vmv,vdl2) => vdl1.forall(_.is_tl_patvdecl) && vdl2.forall(_.is_tl_patvdecl) 
    }
  }
  /**
   * Only PatVdl1 and PatVdl3 override this, so check patvdl1p or patvdl3p before calling it.
   */
  def patvdecllist1: List[PatVdecl] = throw Typeerror(List(this.simpleClassName +".patvdecllist1 undefined"))
  def patvdecllist2: List[PatVdecl] = throw Typeerror(List(this.simpleClassName +".patvdecllist2 undefined"))
  def patvdl1p = false
  def patvdl3p = false
  def vdlmvp = false
};
case class PatVdl1(override val patvdecllist1 : List[PatVdecl]) extends PatVdl {
  override def patvdl1p = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_patvdl1(container, pos, this)
};
/**
 * The metavariable vdlmv sits between the prefix patvdecllist1 and the suffix patvdecllist2.
 */
case class PatVdl3(override val patvdecllist1 : List[PatVdecl], vdlmv : Vdlmv, override val patvdecllist2 : List[PatVdecl]) extends PatVdl {
  override def patvdl3p = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_patvdl3(container, pos, this)
};

case class Vdlmv(vdlmvsym : Symbol) extends PatVdl with MVentry {
  def entrysym = vdlmvsym
  override def vdlmvp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_vdlmv(container, pos, this)
};
