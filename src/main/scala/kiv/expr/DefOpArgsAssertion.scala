/*
 * Collects the defined operations used in an assertion's formulas and terms, extending dops. Each
 * kind of assertion selects which parts it visits. Call and skip-call assertions add nothing. Cut
 * assertions visit only their cut formula.
 */
package kiv.expr

import kiv.prog._
import kiv.spec._

trait DefOpArgsAssertion {
   self : Assertion =>

  def dfops(dops: List[AnyDefOp]): List[AnyDefOp] = this match {
    case InvariantAssertion(_, inv, exceptions, vlopt) =>
      val dops2 = vlopt match {
        case Some(bound) => bound.dfops(dops)
        case _ => dops
      }
      // The optional bound is visited first, then the exception specifications, then the invariant
      // itself.
      val dops3 = inv.dfops(DefOpArgsExpr.exception_dfops(dops2, exceptions))
      dops3

    case AssumeInvariantAssertion(_, inv, exceptions, vlopt) =>
      val dops2 = vlopt match {
        case Some(bound) => bound.dfops(dops)
        case _ => dops
      }
      val dops3 = inv.dfops(DefOpArgsExpr.exception_dfops(dops2, exceptions))
      dops3

    case WfAssertion(_,vl) =>
      vl.dfops(dops)

    case StructAssertion(_, vl) =>
      vl.dfops(dops)

    case cut: AnyCutAssertion =>
      cut.cutfma.dfops(dops)

    case CallAssertion(_) =>
      dops

    case SkipCallAssertion(_) =>
      dops

    // Only the optional post-assertion and then the substitution are visited; the other four
    // fields contribute nothing.
    case ContractAssertion(_, _, _, _, subst, optposta) =>
      val dops0 = optposta match {
        case Some(assertion2) => assertion2.dfops(dops)
        case _ => dops
      }
      val dops1 = subst.dfops(dops0)
      dops1
  }

}
