/*
 * Parse node for the blocked program; both constructors return Pblocked.
 */
package kiv.parser

import kiv.prog._
import kiv.mvmatch._

case class PrePblocked(progToken : StringAndLocation) extends NullaryPreProg {
  def prog_constr: Prog = Pblocked
  def patprog_constr: PatProg = Pblocked
}
