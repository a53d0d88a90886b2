/*
 * Rebuilds an assertion with its formulas, programs, exception lists and instantiations made
 * polymorphic for the given element name, keeping the assertion kind and its other fields. Call
 * and skip-call assertions hold no such parts and are rebuilt unchanged.
 */
package kiv.proofreuse

import kiv.prog._
import kiv.expr._
import kiv.instantiation._

trait MakePolymorphicAssertion { this: Assertion =>
  def mk_polymorphic(elemna: String): Assertion = this match {
    case InvariantAssertion(e,p,m,w) =>
      InvariantAssertion(e, p.mk_polymorphic(elemna), MakePolymorphic.mk_polymorphic_excs(m, elemna), w map (_.mk_polymorphic(elemna)))
    case AssumeInvariantAssertion(e,p,m,w) =>
      AssumeInvariantAssertion(e, p.mk_polymorphic(elemna), MakePolymorphic.mk_polymorphic_excs(m, elemna), w map (_.mk_polymorphic(elemna)))
    case WfAssertion(s,w) => WfAssertion(s, w.mk_polymorphic(elemna))
    case StructAssertion(s,b) => StructAssertion(s, b.mk_polymorphic(elemna))
    // Any AnyCutAssertion subtype is rebuilt through its own AnyCutAssertion method, keeping the
    // scope.
    case a: AnyCutAssertion => a.AnyCutAssertion(a.scope, a.cutfma.mk_polymorphic(elemna))
    case CallAssertion(s) => CallAssertion(s)
    case SkipCallAssertion(s) => SkipCallAssertion(s)
    case ContractAssertion(s,spn,an,lem,insts,fup) =>
      // Instantiation keys that are variables are cast back to Xov after conversion, while
      // type-variable keys stay as they are and only their target types change.
      ContractAssertion(s, spn, an, lem,
        Instlist(insts.subst map { case (ov, ter) => (ov.mk_polymorphic(elemna).asInstanceOf[Xov], ter.mk_polymorphic(elemna)) },
          insts.tysubst map { case (tyov, ty) => (tyov, ty.mk_polymorphic(elemna)) }),
        fup map (_.mk_polymorphic(elemna)))
  }
}
