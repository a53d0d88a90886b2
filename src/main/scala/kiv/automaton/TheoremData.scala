/*
 * Defines three sealed families of immutable records and no behaviour. AxiomData variants bundle
 * an action expression with program pieces, preconditions and variable lists. StepData variants do
 * the same, and some hold preconditions as functions that yield an expression only when applied.
 * RefinementStepData requires every variant to expose a label and an action. Because each family
 * is sealed, a match over it can be checked for exhaustiveness against the variants in this file.
 */
package kiv.automaton

import kiv.expr.Expr
import kiv.expr.Xov
import kiv.prog.Proc
import kiv.prog.Prog
import kiv.expr.PExpr


/**
 * Variants split by kind: program steps, atomic steps and global steps, each with its own set of
 * fields.
 */
sealed abstract class AxiomData()

case class AxiomDataProgStep(label : String, nextCompLabel : String, action : Expr,
                              alpha: PExpr, abstractableAction : Boolean) extends AxiomData
case class AxiomDataProgStepReturn(label : String, nextLabel : String, action : Expr,
                                    post : Expr) extends AxiomData
case class AxiomDataProgStepInvoke(label : String, nextLabel : String, action : Expr,
                                    inputVars : List[Xov],
                                    inputVars0 : List[Xov], preElem: Expr, declproc : Proc) extends AxiomData

case class AxiomDataAtomicStepSimple(
                                      label: String,
                                      nextLabel: String,
                                      action: Expr,
                                      inoutVars: List[Xov],
                                      alpha: Prog,
                                      preElem: Expr,
                                      declproc: Proc
                                    ) extends AxiomData
case class AxiomDataAtomicStepDeterm(
                                      label: String,
                                      nextLabel: String,
                                      action: Expr,
                                      atomicDiaProg: Prog,
                                      preElem: Expr,
                                      outvars: List[Xov],
                                      declproc: Proc
                                    ) extends AxiomData

case class AxiomDataAtomicStepIndeterm(label : String, nextLabel : String, action : Expr,
                                        atomicDiaProg : Prog, precondition : Expr,
                                        outvars : List[Xov]) extends AxiomData

/**
 * Unlike the labelled variants, the two global variants carry no label or nextLabel.
 */
case class AxiomDataGlobalStepSimple(action: Expr, gsUpdate: Expr, precondition: Expr, inoutVars: List[Xov]) extends AxiomData

case class AxiomDataGlobalStep(action : Expr, atomicDiaProg : Prog, precondition : Expr,
                                inoutVars : List[Xov]) extends AxiomData

sealed abstract class StepData()

case class StepDataNormal(label : String, nextLabel : String, gsunchanged : Boolean) extends StepData
/**
 * The precondition is a function of two expressions, so it is built when called. Case class
 * equality compares such function fields by reference only.
 */
case class StepDataAtomic(label : String, nextLabel : String, precondition : ((Expr, Expr) => Expr), callProg : Prog, declproc : Proc) extends StepData
/**
 * Here the precondition takes one expression rather than two.
 */
case class StepDataGlobalSimple(precondition : (Expr => Expr), gsUpdate: Expr, declproc : Proc, optimizedProg : Prog, inoutVars : List[Xov]) extends StepData
case class StepDataGlobal(precondition: Expr => Expr, callProg: Prog, declproc: Proc, pcfModified : Boolean) extends StepData

/**
 * Both subclasses implement these abstract members directly with their constructor fields.
 */
sealed abstract class RefinementStepData() {
  def label : String
  def action : Expr
}
case class RefinementStepDataLabel(label: String, action : Expr, nextLabel: String, indeterm: Boolean) extends RefinementStepData
/**
 * Has no nextLabel or indeterm flag, unlike the labelled variant.
 */
case class RefinementStepDataGlobal(label: String, action : Expr) extends RefinementStepData
