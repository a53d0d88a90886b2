/*
 * Models exception specifications as a sealed family in which every specification carries a
 * formula fma, and opexceptionp separates the case bound to an Op from the default case. The
 * companion object keeps shared one-element default lists, the diamond one holding
 * GlobalSig.false_op and the box one GlobalSig.true_op, and picks between them from a formula's
 * boxp or from an integer flag.
 */
package kiv.expr

import kiv.dataasm.refinement._

import kiv.mvmatch.PatDefaultExceptionSpecification
import kiv.prog.{PrecalltocallExceptionSpecification, rmghostOpExceptionSpecification}
import kiv.signature.{Currentsig, CurrentsigExceptionSpecification, GlobalSig}
import kiv.spec.{ApplyMappingExceptionSpecification, ApplyMorphismExceptionSpecification}
import kiv.util.KivType

sealed abstract class ExceptionSpecification
    extends KivType
    with CurrentsigExceptionSpecification
    with SubstReplExceptionSpecification
    with InstExceptionSpecification
    with EqualmodACExceptionSpecification
    with EqualmodRenExceptionSpecification
    with ApplyMappingExceptionSpecification
    with ApplyMorphismExceptionSpecification
    with TypeSubstExceptionSpecification
    with AcmatchExceptionSpecification
    with ACImatchExceptionSpecification
    with PrecalltocallExceptionSpecification
    with BoundExceptionSpecification
    with RemnumexprExceptionSpecification
    with kiv.prog.CallstoChooseExceptionSpecification
with DeterminizeExceptionSpecification
with LinearizeExceptionSpecification {
  def fma : Expr
   def opexceptionp : Boolean

}

/**
 * Binds the formula to one Op, and opexceptionp returns true here, unlike the default kind.
 */
case class OpExceptionSpecification(op : Op, override val fma : Expr) extends ExceptionSpecification
    with rmghostOpExceptionSpecification {
 def opexceptionp = true

  // Printing goes to the Prepenv method for op specifications, which receives this instance along
  // with its container and position.
  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv) = pe.prep_op_exception_spec(container, pos, this)
}

case class DefaultExceptionSpecification(override val fma : Expr) extends ExceptionSpecification
{
 def opexceptionp = false

  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv) = pe.prep_default_exception_spec(container, pos, this)
}

object ExceptionSpecification
{
  val default_dia = List(DefaultExceptionSpecification(GlobalSig.false_op))
  val default_patdia = List(PatDefaultExceptionSpecification(GlobalSig.false_op))
  val default_box = List(DefaultExceptionSpecification(GlobalSig.true_op))
 /**
  * Formulas with boxp true get the true_op list and all others the false_op list, and each call
  * returns the same shared val rather than a new list.
  */
 def default(progfma : Expr) : List[DefaultExceptionSpecification] = if(progfma.boxp) default_box else default_dia
 // flags 0 and 1 select the diamond default, all others the box default
 def default(flag : Int) : List[DefaultExceptionSpecification] = if(flag==0 || flag==1) default_dia else default_box
}
