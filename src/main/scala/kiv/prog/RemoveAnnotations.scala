/*
 * Holds dynamically scoped settings used when stripping annotations and selects the assertions
 * that apply to a given spec and lemma.
 */
package kiv.prog

import kiv.util.KIVDynamicVariable



object RemoveAnnotations {

  val keptSpecLemmaName : KIVDynamicVariable[Option[(String,String)]] = new KIVDynamicVariable[Option[(String,String)]](None)
  val keepLabels = new KIVDynamicVariable[Boolean](true)
  val calledProc : KIVDynamicVariable[Option[Proc]] = new KIVDynamicVariable[Option[Proc]](None)

  /**
   * Universal assertions are kept in every case, while proof- and spec-scoped ones are kept only
   * if their list contains lemname or specname.
   */
  def filterAssertions(assertionlist : List[Assertion], specname : String, lemname : String) =
    assertionlist.filter(a => a.scope match {
      case UniversalScope => true
      case ProofScope(l) => l.contains(lemname)
      case SpecScope(l) => l.contains(specname)
      })

}
