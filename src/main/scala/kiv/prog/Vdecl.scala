package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.rule.EquationVdecl
import kiv.signature.CurrentsigVdecl
import kiv.spec.{ApplyMappingVdecl, ApplyMorphismVdecl}
import kiv.util.{KivType, Typeerror}

/**
 * A variable declaration of a let: vari with an initial term (Vardecl) or with an arbitrary value
 * (Rvardecl).
 */
sealed abstract class Vdecl extends KivType with AllvarsVdecl with ApplyMappingVdecl with ApplyMorphismVdecl
with BoundVdecl with CallstoChooseVdecl with CurrentsigVdecl with DLTLprogpVdecl with DefOpArgsVdecl with DetermVdecl
with EquationVdecl with InstVdecl with PrecalltocallVdecl with RemnumexprVdecl with TypeSubstVdecl with VarsVdecl
with rmghostVdecl with SubstReplVdecl with SubstTermVdecl with TLLetVdecl with VariablesVdecl {
  def vari : Xov
  def vardeclp : Boolean = false
  def rvardeclp : Boolean = false
  // Only Vardecl has an initial term; test vardeclp before calling.
  def term : PExpr = throw Typeerror(List(this.simpleClassName + ".term undefined"))
  def termAsExpr : Expr = throw Typeerror(List(this.simpleClassName + ".termAsExpr undefined"))
  /**
   * Legal if the initial term is (see LegalpProg).
   */
  def leglp : Boolean = rvardeclp || term.leglp
}

case class Vardecl(override val vari : Xov, override val term : PExpr) extends Vdecl {
  override def vardeclp = true
  override def termAsExpr : Expr =
    if (term.exprp) term.asInstanceOf[Expr]
    else throw Typeerror("initial term of a declaration which is not an expression not supported")
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_vardecl(container, pos, this)
}

case class Rvardecl(override val vari : Xov) extends Vdecl {
  override def rvardeclp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_rvardecl(container, pos, this)
}
