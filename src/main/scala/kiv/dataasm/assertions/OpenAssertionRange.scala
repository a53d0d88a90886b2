/*
 * Records an assertion with its global and local variables and mutable label bookkeeping.
 */
package kiv.dataasm.assertions

import kiv.expr.Expr

class OpenAssertionRange (val assertionExpression:Expr,val globalVars : List[Expr], val localVars : List[Expr],
                          var startLabel : String, var correctStartLabel:Boolean, var maxLabel : Option[String]) {

}
