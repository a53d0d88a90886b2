/*
 * Quantifier node over a variable list and a body formula, typed boolean and flagged by exp. The
 * generic Binder builders route into the Quantifier ones, so a rebuild with unchanged parts
 * returns this.
 */
package kiv.expr

import kiv.printer.Prepenv
import kiv.signature.GlobalSig
import kiv.util.Primitive._

@SerialVersionUID(123L)
case class Ex(override val vl : List[Xov], override val fma: Expr) extends Quantifier
                                                                             with Serializable {
  /**
   * Delegating to Quantifier reuses its identity check instead of always allocating.
   */
  def Binder(rvl : List[Xov], rbody : Expr) : Binder = Quantifier(rvl, rbody)
  def Binder_noeqcheck(rvl : List[Xov], rbody : Expr) : Binder = Ex(rvl, rbody)
  // keeps this instance when both parts are the identical objects
  def Quantifier(rvl : List[Xov], rbody : Expr) : Quantifier = if((rvl eq vl) && (rbody eq fma)) this else Ex(rvl, rbody)
  def Quantifier_noeqcheck(rvl : List[Xov], rbody : Expr) : Quantifier = Ex(rvl, rbody)
  def body = fma
  override def exp = true
  /**
   * Variables are compared with list_equals_eq and the body with ==; a non-Ex argument gives false
   * before any cast.
   */
  override def equals(o: Any) = o.isInstanceOf[Ex] && list_equals_eq(o.asInstanceOf[Ex].vl, vl)  && o.asInstanceOf[Ex].fma == fma
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_ex(container, pos, this)
  override def typ : Type = GlobalSig.bool_type
}
