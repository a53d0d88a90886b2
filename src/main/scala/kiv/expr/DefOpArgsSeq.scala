/*
 * Collects from a sequent: opargsrec returns a pair for antecedent and succedent, dfops visits the
 * antecedent then the succedent, and defops starts from an empty list.
 */
package kiv.expr

import kiv.util.Primitive._
import kiv.proof._
import kiv.spec._

trait DefOpArgsSeq {
   self : Seq =>

  def opargsrec : (List[(AnyDefOp, Expr, List[List[Expr]], Map[TyOv,Type])], 
  				  List[(AnyDefOp, Expr, List[List[Expr]], Map[TyOv,Type])]) = 
  	(detunionmap((_: Expr).opargsrec, ant), detunionmap((_: Expr).opargsrec, suc))

  def dfops(dops: List[AnyDefOp]) : List[AnyDefOp] =
    adjoinmap(((x : Expr, y : List[AnyDefOp]) => x.dfops(y)), suc, adjoinmap(((x : Expr, y : List[AnyDefOp]) => x.dfops(y)), ant, dops))

  def defops : List[AnyDefOp] = dfops(Nil)

}
