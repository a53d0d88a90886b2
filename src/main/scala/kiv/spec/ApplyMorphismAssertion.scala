/*
 * Applies a morphism to each kind of program assertion. It maps invariants, exception
 * specifications, bounds, cut formulas, substitutions and follow-up assertions, while scopes and
 * the spec, instance and lemma names stay fixed.
 */
package kiv.spec

import kiv.instantiation.Instlist
import kiv.prog._

trait ApplyMorphismAssertion {
  self: Assertion =>

   def ap_morphism(morphism: Morphism) : Assertion = self match {
     case InvariantAssertion(scope, invariant, exceptions, wfbound) =>
       InvariantAssertion(scope, 
                     invariant.ap_morphism(morphism), 
                     exceptions map {_ .ap_morphism(morphism)},
                     wfbound map {_ .ap_morphism(morphism)} 
                  )
     case AssumeInvariantAssertion(scope, invariant, exceptions, wfbound) =>
       AssumeInvariantAssertion(scope, 
                     invariant.ap_morphism(morphism), 
                     exceptions map {_ .ap_morphism(morphism)},
                     wfbound map {_ .ap_morphism(morphism)} 
                  )
       // ac.AnyCutAssertion rebuilds through a method on the matched node, so it keeps the node's
       // concrete kind and replaces only the formula.
       case ac: AnyCutAssertion => 
         val mcutfma = ac.cutfma.ap_morphism(morphism)
         ac.AnyCutAssertion(ac.scope, mcutfma)
      case WfAssertion(scope, wfbound) =>
        // Wf and struct assertions are rebuilt through the ProgConstrs makers rather than their
        // case-class constructors.
        ProgConstrs.mkwfassert(scope, wfbound.ap_morphism(morphism))
      case StructAssertion(scope, structbound) =>
        ProgConstrs.mkstructassert(scope, structbound.ap_morphism(morphism))
      // The instantiation is mapped pointwise. Each substituted variable is renamed as a variable
      // and its term is mapped. Type-substitution keys are kept and only their values are mapped.
      case ContractAssertion(scope, specname, instname, lemmaname, Instlist(subst, tysubst), followupAssert) =>
        val mapsubst = subst map (vt => (vt._1.ap_morphism_xov(morphism), vt._2.ap_morphism(morphism)))
        val maptysubst = tysubst transform ((k, v) => v.ap_morphism(morphism))
        val newfollowupAssert = followupAssert map { _.ap_morphism(morphism) }
        ContractAssertion(scope, specname, instname, lemmaname, Instlist(mapsubst, maptysubst), newfollowupAssert)
      // Call and skip-call assertions are returned unchanged.
      case _: CallAssertion => self
      case _: SkipCallAssertion => self
    }

}
