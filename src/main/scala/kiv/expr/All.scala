/*
 * Quantifier node that binds the variable list vl over the body fma. It answers true to allp, is
 * printed through Prepenv.prep_all, and its type is always the boolean type.
 */
package kiv.expr

import kiv.util._
import kiv.signature._
import kiv.printer.Prepenv
import kiv.printer.Prepobj

@SerialVersionUID(123L)
case class All(override val vl : List[Xov], override val fma : Expr) extends Quantifier {
   def body = fma
   /**
    * Goes through Quantifier, so rebuilding with the same parts returns this node instead of a
    * copy.
    */
   def Binder(rvl : List[Xov], rbody : Expr) : Binder = Quantifier(rvl, rbody)
   def Binder_noeqcheck(rvl : List[Xov], rbody : Expr) : Binder = All(rvl, rbody)
   // reuses this node when both parts are the identical objects
   def Quantifier(rvl : List[Xov], rbody : Expr) : Quantifier =
      if ((rvl eq vl) && (rbody eq fma)) this else All(rvl, rbody)
   def Quantifier_noeqcheck(rvl : List[Xov], rbody : Expr) : Quantifier = All(rvl, rbody)
   override def allp = true
   /**
    * Compares variable lists with Primitive.list_equals_eq and bodies with ==, replacing the
    * case-class default equality.
    */
   override def equals(o : Any) : Boolean =
    o.isInstanceOf[All] &&
            Primitive.list_equals_eq(o.asInstanceOf[All].vl, vl) &&
            o.asInstanceOf[All].fma == fma

   override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj =
      pe.prep_all(container,pos,this)
   override def typ : Type = GlobalSig.bool_type
}
