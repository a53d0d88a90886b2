package kiv.project

import kiv.util.KivType

/**
 * The state of a unit of the development graph: created (its file exists, it is not installed),
 * installed, invalid (a unit it uses changed since it was installed), proved (its theorems are
 * proved and the lemmas of the units below are locked for its proofs) or locked (it may not be
 * changed).
 */
sealed abstract class UnitStatus extends KivType {
  def unitcreatedp : Boolean = false
  def unitinstalledp : Boolean = false
  def unitinvalidp : Boolean = false
  def unitprovedp : Boolean = false
  def unitlockedp : Boolean = false
}

case object Unitcreated extends UnitStatus { override def unitcreatedp = true }
case object Unitinstalled extends UnitStatus { override def unitinstalledp = true }
case object Unitinvalid extends UnitStatus { override def unitinvalidp = true }
case object Unitproved extends UnitStatus { override def unitprovedp = true }
case object Unitlocked extends UnitStatus { override def unitlockedp = true }
