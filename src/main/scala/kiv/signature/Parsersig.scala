/*
 * Signature map whose entries each carry a boolean flag and that converts back to a Currentsig by
 * dropping the flags.
 */
package kiv.signature

import kiv.expr._
import java.util.IdentityHashMap

class Parsersig extends IdentityHashMap[Symbol, List[(Sigentry, Boolean)]] {

  override def clone() : Parsersig = super.clone().asInstanceOf[Parsersig]

  /**
   * Entries are put into the map directly, so the typemap of the result stays empty.
   */
  def toCurrentSig: Currentsig = {
    val res : Currentsig = Currentsig.empty_currentsig
    forEach((sym, values) => res.put(sym, values.map({case va => va._1})))
    res
  }

  /**
   * Prepends op, flagged true, to the entries of its symbol.
   */
  def add_top_op_entry(op: Op): Unit = {
    val entries = getOrDefault(op.opsym, Nil)
    put(op.opsym, (op, true) :: entries)
  }
}
