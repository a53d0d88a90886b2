/*
 * Pairs a pattern variable list with a body pattern expression, hands printing to the Prepenv, and
 * types the pair as a function.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.util.KivType
import kiv.printer.{Prepobj, Prepenv}

case class PatLambda(override val patvl : PatVl,
                     override val patlambdaexpr : PatExpr) extends KivType with PatExpr { 
   override def patlambdap = true
   override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_patlambda(container, pos, this)
   /**
    * Argument types come from patvarlist1 in list order, and the result type is the body's type.
    */
   override def typ : Type = Type.mkfuntype(patvl.patvarlist1.map(_.typ), patlambdaexpr.typ)}
