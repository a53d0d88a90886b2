/*
 * Bundles the simplifier's rule tables: rewrite rules and antecedent and succedent predicate rules
 * keyed by operator, trivial-equation rules keyed by two operators, and an ACIList of rules for
 * operators with algebraic properties. The companion object supplies an all-empty instance that
 * serves as the "no rules" marker. ACIList combines rule sets field by field, by concatenation or
 * difference.
 */
package kiv.rewrite

import kiv.expr.{NumOp, Op}
import kiv.printer.{Prepenv, Prepobj}
import kiv.simplifier.{Csimprule, GenerateRulesSimpllist}
import kiv.util.{KivType, Primitive}

case class Simpllist(rewrite: Map[NumOp, Cont],
                     predant: Map[NumOp, Cont], predsuc: Map[NumOp, Cont],
                     acilist: ACIList,
                     triveqant: Map[NumOp, Map[NumOp, Csimprule]],
                     triveqsuc: Map[NumOp, Map[NumOp, Csimprule]])
  extends KivType with GenerateRulesSimpllist with MtermFctSimpllist {
  /**
   * Case class equality compares fields, so this is true for any Simpllist whose tables are all
   * empty, not only the shared instance.
   */
  def nosimpllistp: Boolean = this == Simpllist.null_simpllist
  def simpllistp: Boolean = true
  def dlsimpllistp: Boolean = true
  /**
   * Always answers true once the InstallCode call returns; any exception from it propagates.
   */
  def maybe_install_rewrite_functions(): Boolean = {
    InstallCode.maybe_install_rewrite_functions(this)
    true
  }

  /**
   * Printing shows a fixed placeholder text rather than the rules themselves.
   */
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_rawstring("** SOME SIMPLIFIER RULES **", pos)
}

object Simpllist {
  val null_acilist: ACIList = ACIList(List[(Op, Csimprule)](),
                                      List[(Op, Csimprule)](),
                                      List[(Op, NumOp, Boolean, Csimprule)](),
                                      List[(Op, Boolean, Csimprule)](),
                                      List[(Op, NumOp, Boolean, Csimprule)](),
                                      List[(Op, Boolean, Csimprule)](),
                                      List[(Op, Csimprule)](),
                                      List[(Op, Csimprule)]())

  /**
   * Every map and every ACIList list is empty; nosimpllistp compares against this value.
   */
  val null_simpllist: Simpllist = Simpllist(Map[NumOp, Cont](),
                                            Map[NumOp, Cont](), Map[NumOp, Cont](),
                                            null_acilist,
                                            Map[NumOp, Map[NumOp, Csimprule]](),
                                            Map[NumOp, Map[NumOp, Csimprule]]())

}

/**
 * Eight parallel rule lists, each entry pairing an operator with its rule; both methods below
 * handle them field by field, so a new field must be added to each.
 */
case class ACIList(afcts: List[(Op, Csimprule)],
                   cfcts: List[(Op, Csimprule)],
                   ifcts: List[(Op, NumOp, Boolean, Csimprule)],
                   cancellativeFcts: List[(Op, Boolean, Csimprule)],
                   absorberFcts: List[(Op, NumOp, Boolean, Csimprule)],
                   reflexiveFcts: List[(Op, Boolean, Csimprule)],
                   injectiveFcts: List[(Op, Csimprule)],
                   selfInverseFcts: List[(Op, Csimprule)])
  extends KivType {

  /**
   * The name ends in a colon, so `a ::: b` calls b.:::(a) and a's entries come first in each of
   * the eight lists.
   */
  def :::(prefix: ACIList): ACIList =
                                   ACIList(prefix.afcts:::afcts,
                                           prefix.cfcts:::cfcts,
                                           prefix.ifcts:::ifcts,
                                           prefix.cancellativeFcts:::cancellativeFcts,
                                           prefix.absorberFcts:::absorberFcts,
                                           prefix.reflexiveFcts:::reflexiveFcts,
                                           prefix.injectiveFcts:::injectiveFcts,
                                           prefix.selfInverseFcts:::selfInverseFcts)

  /**
   * Each list is reduced only against the matching list of other via Primitive.detdifference.
   */
  def difference(other: ACIList): ACIList =
    ACIList(Primitive.detdifference(afcts, other.afcts),
            Primitive.detdifference(cfcts, other.cfcts),
            Primitive.detdifference(ifcts, other.ifcts),
            Primitive.detdifference(cancellativeFcts, other.cancellativeFcts),
            Primitive.detdifference(absorberFcts, other.absorberFcts),
            Primitive.detdifference(reflexiveFcts, other.reflexiveFcts),
            Primitive.detdifference(injectiveFcts, other.injectiveFcts),
            Primitive.detdifference(selfInverseFcts, other.selfInverseFcts)
      )
}
