package kiv.expr

import kiv.util._
import kiv.prog.Prog
import kiv.instantiation.{FindInstsPExpr, FindSubstitutionsPExpr, FindInstsBasicPExpr}
import kiv.latex.LatexSequentPExpr
import kiv.tl.SafePExpr
import kiv.signature.CurrentsigPExpr
import kiv.rule.EquationPExpr
import kiv.proofreuse.MakePolymorphicPExpr
import kiv.simplifier.{SimplifyAuxPExpr, RewriteFctPExpr}

/**
 * A program expression: an expression (Expr), a program (Prog), or a pseudo application (PAp) of a
 * function to program expressions. Every kind predicate is false here; the accessors throw
 * Typeerror unless a subclass overrides them.
 */
abstract class PExpr extends KivType
  with PExprorPatPExpr
  with ContextRewritePExpr
  with LatexSequentPExpr
  with FindInstsPExpr
  with FindSubstitutionsPExpr
  with FindInstsBasicPExpr
  with SafePExpr
  with CurrentsigPExpr
  with FreePExprOld
  with EquationPExpr
  with MakePolymorphicPExpr
  with SimplifyAuxPExpr
  with RewriteFctPExpr
  with ExprfunsPExpr
  with VarsPExpr
{
  def typ : Type
  def toExpr : Expr
  def toProg : Prog

  def exprp : Boolean = false
  def progp : Boolean = false
  def papp : Boolean = false

  def prog : PExpr = throw Typeerror(List(simpleClassName + ".prog undefined"))
  def pfct : PExpr = throw Typeerror(List(simpleClassName + ".pfct undefined"))
  def ptermlist : List[PExpr] = throw Typeerror(List(simpleClassName + ".ptermlist undefined"))
}
