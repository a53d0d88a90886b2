/*
 * Provides the common base for program nodes, which are PExprs that stand for programs rather than
 * expressions. The body mainly supplies defaults. Field accessors throw a Typeerror naming the
 * concrete class, so only subclasses that carry a field return it. Kind tests answer false unless
 * a subclass sets them. The mixed-in traits attach operations such as substitution, variable
 * collection, matching and simplification to every node, so a kind test should be checked before
 * reading a field only that kind has.
 */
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
 * Each with-clause adds a trait whose methods become available on every program node; by Scala
 * linearization, later traits in the list can override members of earlier ones.
 */
abstract class Prog extends PExpr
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
   * Conversion works in one direction only: toExpr always fails, while toProg returns the node
   * itself, so code holding a PExpr can get a program without a match.
   */
  def toExpr : Expr = throw Typeerror("Cannot convert Prog to Expr.")
  def toProg : Prog = this
  /**
   * The message is built from the runtime class name, so a node of class X reports "X.prog
   * undefined"; the accessors below follow the same pattern.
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
   * Unlike the neighbouring accessors, this is left abstract, so every concrete subclass must
   * supply a type.
   */
  def typ : Type
  /**
   * Returns None by default instead of throwing, so any node may be asked for it; only overriding
   * subclasses return Some.
   */
  def optXov : Option[Xov] = None
  def body : PExpr = throw Typeerror(List(simpleClassName + ".body undefined"))

  def forallvl : List[Xov] = throw Typeerror(List(simpleClassName + ".forallvl undefined"))
  def optlabel : Option[String] = throw Typeerror(List(simpleClassName + ".optlabel undefined"))
  def assertionlist : List[Assertion] = throw Typeerror(List(simpleClassName + ".assertionlist undefined"))
  def optProg : Option[PExpr] = throw Typeerror(List(simpleClassName + ".optProg undefined"))
  def movertype : AtomicMoverType = throw Typeerror(List(simpleClassName + ".movertype undefined"))
  def handlers : List[ExceptionHandler] = throw Typeerror(List(simpleClassName + ".handlers undefined"))
  def matchVar : Xov = throw Typeerror(List(simpleClassName + ".matchVar undefined"))
  def matchCases : List[MatchCase] = throw Typeerror(List(simpleClassName + ".matchCases undefined"))
  def returnlabel : Option[String] = throw Typeerror(List(simpleClassName + ".returnlabel undefined"))
  def returnexpr : Option[PExpr] = throw Typeerror(List(simpleClassName + ".returnexpr undefined"))

  /**
   * Kind tests; each case class sets its own to true.
   */
  def pblockedp : Boolean = false
  def itlifp : Boolean = false
  def itlwhilep : Boolean = false
  def letp : Boolean = false
  def itlletp : Boolean = false
  def choosep : Boolean = false
  def itlchoosep : Boolean = false
  def forallp : Boolean = false
  def whenp : Boolean = false
  def rparp : Boolean = false
  def precallp : Boolean = false
  def throwp : Boolean = false
  def trycatchp : Boolean = false
  def matchprogp : Boolean = false
  def labeledp : Boolean = false
  def returnp : Boolean = false
  def returnasgp : Boolean = false
  /**
   * A call with or without a context expression, i.e. a node that has proc and apl.
   */
  def acallp : Boolean = anycallp
  /**
   * True for either loop form, so code that treats ordinary and ITL while loops alike can test
   * this one flag.
   */
  def anywhilep : Boolean = whilep || itlwhilep
  /**
   * An interleaving with the given fairness and precedence.
   */
  def intparp(isfair : Boolean, prec : IntParPrecedence) : Boolean = intparp && fair == isfair && (precedence eq prec)
}
