package kiv.parser

import kiv.expr.{Expr, Xov}
import kiv.prog.Anydeclaration

/**
 * ASM specification, its procedures already declared: the ASM procedure, its input and state
 * variables, initial and final predicates and the rule procedure that makes one step.
 */
case class PreASMspec(asmprocsym: Symbol, speclist: List[SpecAndLocation], presignature: PreSignature,
                      inputvarlist: List[Xov], statevarlist: List[Xov], initpred: Expr, finalpred: Expr,
                      asmrulesym: Symbol, predecllist: List[Anydeclaration], speccomment: StringAndLocation,
                      override val labassertions: List[PreLabAssertion]) extends PreSpec {
  override val optPresignature: Option[PreSignature] = Some(presignature)
  override def specifications = speclist
  override def toplevelTypeDefs = presignature.tycodeflist
  override lazy val toplevelExprs = presignature.toplevelExprs
  override lazy val toplevelDeclaredVariables = presignature.vardeflist.map(_.toPreXov)
  override def declarations: List[PreDeclaration] = List()
  override def allPreTheorems: List[PreTheorem] = List()
  override def axioms: List[PreTheorem] = List()
}
