/*
 * Primed variable expression with its variable's type. It prints through prep_prime; used as a
 * formula, it logs a stack trace and throws Typeerror.
 */
package kiv.expr
import kiv.printer.{Prepenv, Prepobj}
import kiv.util._

case class Prime(override val vari: Xov) extends Expr {
  /**
   * Equality is by reference on the wrapped Xov, as in Dprime.
   */
  override def equals(o: Any) = o match {
    case a: Prime => a.vari eq vari
    case _ => false
  }
  override def primep = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = {
    pe.prep_prime(container, pos, this)
  }
  override def fma:Expr = {
    System.err.println("prime.fma called with stacktrace")
    System.err.println(StringFct.printstacktrace())
    throw Typeerror(List(simpleClassName + "prime.fma undefined"))
  }
  override def typ: Type = vari.typ
}
