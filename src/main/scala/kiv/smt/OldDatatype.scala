/*
 * Describes datatype sorts with their constructors, freeness, and one optional extensionality
 * lemma per sort; the secondary constructor builds a free single-sort datatype from a Datasortdef.
 */
package kiv.smt

import kiv.expr._
import kiv.proof.Seq
import kiv.spec.Datasortdef
import kiv.util.ScalaExtensions.ListExtensions

case class OldDatatype(
                    specname : String,
                    instname : String,
                    sortlist : List[TyCo],
                    constructorlist : List[Constructor],
                    freely : Boolean,
                    extensionalityAxioms : List[Option[(KIVLemmaName, Seq)]]) {
  def this(datatype : Datasortdef, specname : String, instname : String) =
    this(specname, instname,
      List(datatype.polysort.tyco),
      datatype.constructordeflist.map(x => Constructor(x.constructorop, Some(x.selectorlist.map(_.selectorfct)))),
      true,
      List(None))

  /**
   * Collects constructor and selector operations, keeping only Op values, as a set.
   */
  def getOps : Set[Op] = {
    constructorlist.flatMap(c => c.constrop :: c.selectors.getOrElse(List())).filterType[Op].toSet
  }
}
