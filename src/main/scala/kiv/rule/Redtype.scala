/*
 * Sealed two-case type: the base class answers false to both predicates, and each case object
 * overrides exactly one.
 */
package kiv.rule

import kiv.util.KivType

sealed abstract class Redtype extends KivType {
  def refineredtypep = false

  def adjustredtypep = false
}

case object Refineredtype extends Redtype {
  def Refineredtype = this

  override def refineredtypep = true
}

case object Adjustredtype extends Redtype {
  def Adjustredtype = this

  override def adjustredtypep = true
}
