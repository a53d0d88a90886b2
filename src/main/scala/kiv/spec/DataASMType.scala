package kiv.spec

import kiv.dataasm._
import kiv.expr._
import kiv.printer.Prettyprint
import kiv.signature.GlobalSig
import kiv.util.Typeerror

abstract class DataASMType extends Renaming.RenamingDataASMType with ApplyMappingDataASMType with ApplyMorphismDataASMType {
  val isFinal = true
  val invariants: List[NamedExpr]
  val establishedInvariants: List[NamedExpr]
  val explicitGuarantee: Expr
  val establishedGuarantee: Expr
  def invariantExprs: List[Expr] = invariants.map(_.expr)
  /**
   * Names with no matching invariant are skipped, and the result follows the order of invariants,
   * not of names.
   */
  def invariantExprs(names: List[String]): List[Expr] = invariants.filter({ x => names.contains(x.name)}).map(_.expr)
  def establishedInvariantExprs: List[Expr] = establishedInvariants.map(_.expr)
  def establishedInvariantExprs(names: List[String]): List[Expr] = establishedInvariants.filter({
    x => names.contains(x.name)
  }).map(_.expr)
  def strengthens: Boolean
  def strengthensInvariant: Boolean
  def strengthensGuarantee: Boolean
  def isConcurrent: Boolean
  def invariantExists(name: String): Boolean = invariants.exists({ x => x.name == name })
  def establishedInvariantExists(name: String): Boolean = establishedInvariants.exists({x => x.name == name })
  /**
   * Neutral defaults: true idle, no termination criterion and empty ownership lists;
   * ConcurrentDataASM overrides them all.
   */
  val idle: Expr = GlobalSig.true_op
  val establishedIdle: Expr = GlobalSig.true_op
  val terminationCriterion: TerminationCriterion = NoTerminationCriterion
  val atomicguards: List[Expr] = List()
  val owner: Option[OwnerSort] = None
  val ownershipfields: List[OwnershipField] = List()
  val exprownershiphierarchy: List[ExprOwnedBy] = List()
  val establishedexprownershiphierarchy: List[ExprOwnedBy] = List()
  val asmownershiphierarchy: List[ASMOwnedBy1] = List()
  val establishedInvariantExpressions: List[InvariantExpression] = List()
  val invariantexpressions: List[InvariantExpression] = List()
  /**
   * True only when no established list has entries and the established guarantee is exactly
   * true_op.
   */
  def nothingEstablished : Boolean = establishedInvariants.isEmpty && establishedGuarantee == GlobalSig.true_op &&
    establishedexprownershiphierarchy.isEmpty && establishedInvariantExpressions.isEmpty
  def isSubmachineAtomic(submachineName: Symbol): Boolean
}

object DataASMType {
  /**
    * Convert a guarantee formula or invariant to a formula that specifies a pre/post condition of a program.
    * Replace all Xov by OldXov and all Prime(Xov) by Xov.
    * @param expr Guarantee formula or invariant
    * @return Corresponding pre/post formula
    */
  def toPrePostFormula(expr: Expr): Expr = expr match {
    case InstOp(_,_) | Numexpr(_) => expr
    case x:Xov => OldXov(x)
    // Example: x' = x + 1 becomes x = OldXov(x) + 1.
    case Prime(x) => x
    case Ap(f,fs) => Ap(toPrePostFormula(f),fs.map(toPrePostFormula))
    case All(vl,f) => All(vl,toPrePostFormula(f))
    case Ex(vl,f) => Ex(vl,toPrePostFormula(f))
    case Lambda(vl,f) => Lambda(vl,toPrePostFormula(f))
    // Any other form, including an OldXov already in the input, raises a Typeerror.
    case _ => throw Typeerror(Prettyprint.xformat("Invalid formula ~A in toPrePostFormula",expr))
  }

  /**
    * Convert a guarantee formula or invariant to a formula that specifies a step of the system.
    * Replace all OldXov(Xov) by Xov and all Xov by Prime(Xov) except for the ownership thread id
    * which does not get an apostroph.
    * @param expr Guarantee formula or invariant
    * @param threadid ownership thread id that does not get an apostroph (e.g. currentThread in Java)
    * @return Corresponding step formula
    */
  def toStepFormula(expr: Expr, threadid: Option[Xov]): Expr = expr match {
    case InstOp(_,_) | Numexpr(_) => expr
    // The thread id stays unprimed, e.g. with threadid Some(t), x becomes Prime(x) but t stays t.
    case x:Xov => if(threadid.contains(x)) x else Prime(x)
    case OldXov(x) => x
    case Ap(f,fs) => Ap(toStepFormula(f,threadid),fs.map(toStepFormula(_,threadid)))
    case All(vl,f) => All(vl,toStepFormula(f,threadid))
    case Ex(vl,f) => Ex(vl,toStepFormula(f,threadid))
    case Lambda(vl,f) => Lambda(vl,toStepFormula(f,threadid))
    // Any other form, including a Prime already in the input, raises a Typeerror.
    case _ => throw Typeerror(Prettyprint.xformat("Invalid formula ~A in toStepFormula",expr))
  }
}
