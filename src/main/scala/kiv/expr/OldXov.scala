/*
 * Marks the old value of a variable; it has the variable's type and prints through prep_oldxov.
 */
package kiv.expr
import kiv.printer.{Prepenv, Prepobj}

case class OldXov(override val vari: Xov) extends Expr {
  override def oldxovp = true
  override def prep(container:Any,pos:Int,pe:Prepenv): Prepobj = {
    pe.prep_oldxov(container,pos,this)
  }
  override def typ: Type = vari.typ
  
  /**
   * Prints the wrapped variable's own string form inside OldXov(...).
   */
  override def toString : String = "OldXov(" + vari.toString + ")"
}
