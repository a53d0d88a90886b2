/*
 * Builds a Gen or PreGen generator object from sort and operation lists, throwing a Typeerror
 * instead when the arguments fail their checks.
 */
package kiv.spec

import kiv.expr._
import kiv.util._

object GenConstrs {
  def mkgen(gensortli:List[Type], genconstli:List[NumOp], genfctli:List[Op], freep:Boolean) = 
  // Needs at least one sort and at least one constant or function, and every constant or function
  // must target a listed polysort.
  if(gensortli.nonEmpty && (genconstli.nonEmpty || genfctli.nonEmpty) &&
     gensortli.forall(_.polysortp) &&
     genconstli.forall(x => (x.constp || x.numeralp) && x.typ.polysortp && gensortli.contains(x.typ)) &&
     genfctli.forall(x => x.opp && !x.constp && x.targettype.polysortp && gensortli.contains(x.targettype)))
    new Gen(gensortli, genconstli, genfctli, freep)
  else throw Typeerror(List("dynamic type error in mkgen"))

  def mkpregen(gensortli:List[Type], genopli:List[NumOp], freep:Boolean) = 
  // Only checks that both lists are non-empty.
  if(gensortli.nonEmpty && genopli.nonEmpty)
    new kiv.parser.PreGen(gensortli, genopli, freep)
  else throw Typeerror(List("dynamic type error in mkpregen"))
}
