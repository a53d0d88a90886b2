package kiv.expr

import kiv.util._
import kiv.prog.Prog
import kiv.printer.{Prepenv, Prepobj}
import kiv.util.ContextRewritePAp
import kiv.latex.LatexSequentPAp
import kiv.proofreuse.MakePolymorphicPAp
import kiv.rule.EquationPAp
import kiv.signature.CurrentsigPAp
import kiv.tl.SafePAp

/**
 * A pseudo application: a function applied to program expressions, where the function or an
 * argument is no expression. Its type is the result type of the function.
 */
case class PAp(override val pfct : PExpr, override val ptermlist : List[PExpr]) extends PExpr
  with ContextRewritePAp with LatexSequentPAp with MakePolymorphicPAp with EquationPAp
  with CurrentsigPAp with SafePAp with FreePApOld {
  override def papp = true
  def typ : Type = pfct.typ.typ
  def toExpr : Expr = throw Typeerror("Cannot convert PAp to Expr.")
  def toProg : Prog = throw Typeerror("Cannot convert PAp to Prog.")
  def vrs(vars : List[Xov]) : List[Xov] =
    Primitive.adjoinmap((x : PExpr, l : List[Xov]) => x.vrs(l), ptermlist, pfct.vrs(vars))
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_pap(container, pos, this)
}
