package kiv.prog

import kiv.dataasm.refinement.{DeterminizeProg, LinearizeProg}
import kiv.{expr, latex, rule, simplifier, tl}
import kiv.expr.{AllvarsProg, BoundProg, Expr, InstProg, PExpr, RemnumexprProg, SubstReplProg, SubstTermProg, Type, VariablesProg, Xov}
import kiv.instantiation.Substlist
import kiv.proofreuse.MakePolymorphicProg
import kiv.spec.{ApplyMappingProg, ApplyMorphismProg}
import kiv.tlrule.AtomicCallProg
import kiv.util.{ContextRewriteProg, Typeerror}

import kiv.signature._

/**
 * Being sealed, all subclasses must live in this file.
 */
sealed abstract class Prog extends PExpr
with AllvarsProg
with BoundProg
with RemnumexprProg
with expr.ACImatchProg
with expr.EqualmodACProg
with expr.VarsProg
with CurrentsigProg
with expr.AcmatchProg
with expr.TypeSubstProg
with ApplyMorphismProg
with ApplyMappingProg
with PrecalltocallProg
with DetermProg
with LegalpProg
with AsgvProg
with expr.FuturevarsProg
with CallstoChooseProg
with DLTLprogpProg
with ProgorPatProg
with ThrowsProg
with InstProg
with SubstReplProg
with SubstTermProg
with FunctProg
with tl.TLFctProg
with VariablesProg
with tl.HasStepsProg
with ProgFctProg
with expr.EqualmodRenProg
with CalledprocsProg
with expr.FreeProgOld
with expr.FreeProg
with MakePolymorphicProg
with extractAnnotationsProg
with ContextRewriteProg
with rule.EquationProg
with simplifier.RewriteFctProg
with rmghostProg
with expr.DefOpArgsProg
with tl.SafeProg
with expr.TestsFctProg
with latex.LatexSequentProg
with RemoveAnnotationsProg
with EqualmodAssertionsProg
with expr.FormulaFctProg
with simplifier.SimplifyAuxProg
with ReadvarsProg
with AtomicCallProg
with DeterminizeProg
with LinearizeProg
{
  /**
   * A Prog never converts to an Expr, while toProg returns the value itself.
   */
  def toExpr : Expr = throw Typeerror("Cannot convert Prog to Expr.")
  def toProg : Prog = this
  /**
   * Each field accessor below throws a Typeerror naming the concrete class unless that subclass
   * overrides it, so check the case before calling.
   */
  override def prog : PExpr = throw Typeerror(List(simpleClassName + ".prog undefined"))
  def substlist : Substlist = throw Typeerror(List(simpleClassName + ".substlist undefined"))
  def procsym : Symbol = throw Typeerror(List(simpleClassName + ".procsym undefined"))
  def optaction : Option[Expr] = throw Typeerror(List(simpleClassName + ".optaction undefined"))
  def op : expr.Op = throw Typeerror(List(simpleClassName + ".op undefined"))
  def fair : Boolean = throw Typeerror(List(simpleClassName + ".fair undefined"))
  def precedence : IntParPrecedence = throw Typeerror(List(simpleClassName + ".precedence undefined"))
  def optrgfair : Option[Boolean] = throw Typeerror(List(simpleClassName + ".optrgfair undefined"))

  /**
   * Abstract, so every subclass must supply a type.
   */
  def typ : Type
  /**
   * Unlike the other accessors, this one defaults to None instead of throwing, so it can be called
   * on any Prog.
   */
  def optXov : Option[Xov] = None
  def body : PExpr = throw Typeerror(List(simpleClassName + ".body undefined"))
}
