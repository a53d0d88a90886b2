/*
 * Holds three settable parts: a NumOp-to-Cont map, a list of Xov entries each with two Boolean
 * flags and a Cont, and a LongMap of child Mterms.
 */
package kiv.rewrite
import kiv.expr._
import kiv.util._
import scala.collection.immutable.LongMap

case class Mterm(var oppart : Map[NumOp, Cont],
                 var varpart : List[((Xov, (Boolean, Boolean)), Cont)],
                 var appart : LongMap[Mterm]) extends KivType with StatisticMterm with MtermFctMterm {
	private val serialVersionUID = 20L

  def mtermp = true

  // With destr true the field is overwritten and this is returned; otherwise a new Mterm is built
  // that shares the other two parts.
  def set_oppart(destr: Boolean, newopp: Map[NumOp, Cont]) = if (destr) {oppart = newopp; this}
    else Mterm(newopp, varpart, appart)

  def set_varpart(destr: Boolean, newvp: List[((Xov, (Boolean, Boolean)), Cont)]) = if (destr) {varpart = newvp; this}
    else Mterm(oppart, newvp, appart)

  def set_appart(destr: Boolean, newapp: LongMap[Mterm]) = if (destr) {appart = newapp; this}
    else Mterm(oppart, varpart, newapp)

  def emptymtermp = oppart.isEmpty && varpart.isEmpty && appart.isEmpty

}
