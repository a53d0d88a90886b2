/*
 * Double-primed variable expression. It takes its variable's type, prints through the printer's
 * dprime hook, and is rejected when used as a formula.
 */
package kiv.expr
import kiv.printer.{Prepenv, Prepobj}
import kiv.util._

case class Dprime(override val vari: Xov) extends Expr {
  /**
   * Two Dprimes are equal only when they wrap the very same Xov instance, compared with eq;
   * structurally equal variables do not count.
   */
  override def equals(o: Any) = o match {
    case a: Dprime => a.vari eq vari
    case _ => false
  }
  override def fma:Expr = {
    System.err.println("dprime.fma called with stacktrace")
    System.err.println(StringFct.printstacktrace())
    throw Typeerror(List(simpleClassName + "dprime.fma undefined"))
  }
  override def dprimep = true

  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = {
    pe.prep_dprime(container, pos, this)
  }
  override def typ: Type = vari.typ
}
