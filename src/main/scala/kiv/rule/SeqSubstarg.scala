/*
 * Pairs a sequent with a substitution list as a rule argument that answers true to seqsubstargp
 * and is printed through the Prepenv's prep_seqsubstarg.
 */
package kiv.rule

import kiv.printer.{Prepenv, Prepobj}
import kiv.instantiation._
import kiv.proof._

case class SeqSubstarg(override val theseq: Seq, override val substlist: Substlist) extends Rulearg {
  override def seqsubstargp = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj =
    pe.prep_seqsubstarg(container, pos, this)
}
