package kiv.rule

import kiv.prog.Assertion

/** Which assertions of a program hold in the current proof. */
object AnnotationRule {

  /**
   * The assertions whose scope contains the proof (universal, naming the proof, or naming the
   * unit), and the others. With withunitscope false an assertion scoped to the unit only counts
   * if it also names the proof.
   */
  def getAssertionsInScope(proofname: String, unitname: String, assertions: List[Assertion],
                           withunitscope: Boolean): (List[Assertion], List[Assertion]) =
    assertions.partition(a => {
      val scope = a.scope
      scope.scopeContainsSomeProofname(List(proofname)) ||
        (withunitscope && scope.specscopep && scope.asInstanceOf[kiv.prog.SpecScope].specNames.contains(unitname))
    })
}
