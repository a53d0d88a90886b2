package kiv.mvmatch

import kiv.command.PatternsPatAssign
import kiv.prog.Assign
import kiv.signature.CurrentsigPatAssign
import kiv.util.{KivType, Typeerror}

/* A pattern for one assignment of a parallel assignment. */

sealed abstract class PatAssign extends KivType with ApplyPatMatchPatAssign with CompApplyPatMatchPatAssign
  with CompPatMatchingPatAssign with CurrentsigPatAssign with PatternsPatAssign {
  def patasgp = false
  def patcasgp = false
  def patrasgp = false
  def patvar : PatExpr
  def patterm : PatPExpr = throw Typeerror(List(simpleClassName + ".patterm undefined"))
  def patchooseterm : PatExpr = throw Typeerror(List(simpleClassName + ".patchooseterm undefined"))
  /** As for declarations (PatVdecl): in the TL fragment when the assigned variable is flexible. */
  def is_tl_patassign : Boolean = patvar.flexiblep
  def patmatch(obj : Assign, matcher : Mv.MVMatch) : Mv.MVMatch = comp_patmatch(obj, matcher)
}

/* x := t */
case class PatAsg(override val patvar : PatExpr, override val patterm : PatPExpr) extends PatAssign {
  override def patasgp = true
}

/* x :∈ t (choose an element) */
case class PatCasg(override val patvar : PatExpr, override val patchooseterm : PatExpr) extends PatAssign {
  override def patcasgp = true
}

/* x := ? */
case class PatRasg(override val patvar : PatExpr) extends PatAssign {
  override def patrasgp = true
}
