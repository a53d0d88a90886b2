/*
 * Holds one constructor of a data specification: its operation, its selectors, a comment and an
 * optional predicate with that predicate's own comment, from which accessors derive the selector
 * functions, their target sorts and the operation as an Op.
 */
package kiv.spec

import kiv.expr._
import kiv.util._
import kiv.printer.Prepenv
import kiv.printer.Prepobj
import kiv.latex.LatexSpecificationConstructordef
import Primitive._



case class Constructordef(constructorop: NumOp,
selectorlist: List[Selector],
constructorcomment: String,
optconstructorprd: Option[(Op, String)]) extends KivType with DataspecfunsConstructordef with MorphismFctConstructordef with SplitspecConstructordef 
with LatexSpecificationConstructordef {
 def freeselectors_constructordef = selectorlist.map(_.selectorfct)
 /**
  * Folds each selector's target type into the result with adjoin_eq, starting from an empty list.
  */
 def selectorsorts_of_constrdef = selectorlist.foldLeft(List[Type]())((sorts, sel) => adjoin_eq(sel.selectorfct.targettype, sorts))
 def constructoroplist = if(constructorop.opp) constructorop.asInstanceOf[Op]::Nil else Nil
 def hasprd = optconstructorprd.isDefined
 /**
  * Throws Typeerror when no predicate is present, so callers should test hasprd first.
  */
 def constructorprd : Op = if(hasprd) optconstructorprd.get._1 else 
   throw Typeerror(List("Constructorprd called on constructordef without predicate"))
 def constructorprdcomment : String = if(hasprd) optconstructorprd.get._2 else 
   throw Typeerror(List("Constructorprd called on constructordef without predicate"))
 
 override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe prep_constructordef(container, pos, this)

}
