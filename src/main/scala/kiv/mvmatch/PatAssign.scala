package kiv.mvmatch

import kiv.command.PatternsPatAssign
import kiv.signature.CurrentsigPatAssign
import kiv.util.{KivType, Typeerror}

/* A pattern for one assignment of a parallel assignment. */

sealed abstract class PatAssign extends KivType with ApplyPatMatchPatAssign with CompApplyPatMatchPatAssign
  with CompPatMatchingPatAssign with CurrentsigPatAssign with PatternsPatAssign {
  def patvar : PatExpr
  def patterm : PatPExpr = throw Typeerror(List(simpleClassName + ".patterm undefined"))
  def patchooseterm : PatExpr = throw Typeerror(List(simpleClassName + ".patchooseterm undefined"))
  /** As for declarations (PatVdecl): in the TL fragment when the assigned variable is flexible. */
  def is_tl_patassign : Boolean = patvar.flexiblep
}

/* x := t */
case class PatAsg(override val patvar : PatExpr, override val patterm : PatPExpr) extends PatAssign

/* x :∈ t (choose an element) */
case class PatCasg(override val patvar : PatExpr, override val patchooseterm : PatExpr) extends PatAssign

/* x := ? */
case class PatRasg(override val patvar : PatExpr) extends PatAssign
