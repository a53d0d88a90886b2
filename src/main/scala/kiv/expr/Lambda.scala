/*
 * Abstraction node that binds the variables vl in lambdaexpr and is printed through
 * Prepenv.prep_lambda.
 */
package kiv.expr

import kiv.util._
import kiv.printer.Prepenv
import kiv.printer.Prepobj
import kiv.spec.ApplyMorphismLambda
import kiv.spec.ApplyMappingLambda

@SerialVersionUID(123L)
case class Lambda(override val vl : List[Xov], override val lambdaexpr : Expr)
     extends Binder with ApplyMorphismLambda with ApplyMappingLambda {
   // reuses this node when both parts are the identical objects
   def Binder(rvl : List[Xov], rbody : Expr) : Binder =
    if ((rvl eq vl) && (rbody eq lambdaexpr)) this else Lambda(rvl, rbody)
   /**
    * Always builds a fresh node, skipping the identity check done in Binder.
    */
   def Binder_noeqcheck(rvl : List[Xov], rbody : Expr) : Binder = Lambda(rvl, rbody)
   def body = lambdaexpr
   override def lambdap = true
   /**
    * Uses the same equality scheme as All: variable lists through Primitive.list_equals_eq and
    * bodies through ==.
    */
   override def equals(o : Any) : Boolean =
    o.isInstanceOf[Lambda] &&
            Primitive.list_equals_eq(o.asInstanceOf[Lambda].vl, vl) &&
            o.asInstanceOf[Lambda].lambdaexpr == lambdaexpr

   override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj =
      pe.prep_lambda(container,pos,this)
   /**
    * For vl = [x : nat, y : bool] and a body of type nat, this is mkfuntype(List(nat, bool), nat),
    * cached after the first request.
    */
   override lazy val typ : Type = Type.mkfuntype(vl map (_.typ), lambdaexpr.typ)
}
