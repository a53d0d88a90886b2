/*
 * Parse-time nodes for sequential and concurrent data ASM specifications, crash specifications,
 * termination criteria and ownership declarations. Every node implements ExtractPreExprs and
 * ExtractTokens. getAllPreExprs and keywordTokens collect a node's own expressions and keyword
 * tokens, and the concurrent variant also pulls them in from its nested termination and ownership
 * nodes. Program and label token lists are empty on every node here. isSequential and isConcurrent
 * default to false, and each concrete ASM variant sets its own flag to true.
 */
package kiv.parser

abstract class PreDataASMType extends ExtractPreExprs with ExtractTokens{
  val namedInvariants: List[NamedPreExpr]
  val rely: PreExpr
  /**
   * Empty by default; only the concurrent variant overrides it, with the ownees of its ASM
   * ownership entries.
   */
  val asmNames: List[SymbolAndLocation] = List()
  val isSequential: Boolean = false
  val isConcurrent: Boolean = false

  def invariants = namedInvariants.map(_.expr)
  /**
   * Matches on the name's string. If two invariants share a name, the first in list order wins,
   * and an unknown name gives None.
   */
  def invariant(name: String): Option[PreExpr] = namedInvariants.find(_.name.str == name).map(_.expr)
  def invariantExists(name: String) = namedInvariants.exists(_.name.str == name)

  val progTokens = List[StringAndLocation]()
  val labelTokens = List[PreLabelToken]()
}

case class PreSequentialDataASM(namedInvariants: List[NamedPreExpr], rely: PreExpr,
                                toplevelKeywords: List[StringAndLocation]) extends PreDataASMType{
  override val isSequential = true
  val keywordTokens = toplevelKeywords

  /**
   * Rely comes first, then the invariant expressions in declaration order; the invariant names
   * themselves are not included.
   */
  def getAllPreExprs = rely :: invariants
}

case class PreConcurrentDataASM(isFinal: Boolean, namedInvariants: List[NamedPreExpr], rely: PreExpr, idle: Option[PreExpr],
                                terminationCriterion: PreTerminationCriterion,
                                atomicguards: List[PreExpr],
                                ownershipfields: List[PreOwnershipField],
                                ownershiphierarchy: List[PreExprOwnedBy],
                                asmownershiphierarchy: List[PreASMOwnedBy],
                                invariantexpressions: List[PreExpr],
                                toplevelKeywords: List[StringAndLocation]) extends PreDataASMType{
  override val isConcurrent = true

  /**
   * Top-level keywords come first, then those of the termination criterion, ownership fields,
   * expression ownership and ASM ownership entries, in that order.
   */
  val keywordTokens = {
    val p1: List[ExtractTokens] = List(terminationCriterion) ::: ownershipfields ::: ownershiphierarchy ::: asmownershiphierarchy
    toplevelKeywords ::: p1.flatMap(_.keywordTokens)
  }

  def getAllPreExprs = {
    val p2: List[ExtractPreExprs] = List(terminationCriterion) ::: ownershipfields ::: ownershiphierarchy ::: asmownershiphierarchy
    // Order is rely, invariants, idle if present, atomic guards, invariant expressions, then
    // nested-node expressions in the same node order as keywordTokens.
    rely :: invariants ::: idle.toList ::: atomicguards ::: invariantexpressions ::: p2.flatMap(_.getAllPreExprs)
  }
  /**
   * Ownees here are symbols rather than PreExprs, so they surface through asmNames instead of
   * getAllPreExprs.
   */
  override val asmNames = asmownershiphierarchy.map(_.ownee)
}

case class PreCrashSpecification(crashpred: Option[PreExpr], crashdomain: Option[PreExpr], withcrashneutrality: Boolean,
                                 syncedpred: Option[PreExpr], reexecrestriction: Option[PreExpr], introducingsynced: Boolean,
                                 keywordTokens: List[StringAndLocation]) extends ExtractPreExprs with ExtractTokens{
  val progTokens = List[StringAndLocation]()
  val labelTokens = List[PreLabelToken]()

  /**
   * Absent optional predicates add nothing, so a specification with all four set to None yields an
   * empty list.
   */
  val getAllPreExprs = crashpred.toList ::: crashdomain.toList ::: syncedpred.toList ::: reexecrestriction.toList
}

sealed abstract class PreTerminationCriterion extends ExtractPreExprs with ExtractTokens{
  val progTokens = List[StringAndLocation]()
  val labelTokens = List[PreLabelToken]()
}

case object PreNoTerminationCriterion extends PreTerminationCriterion{
  val getAllPreExprs = List[PreExpr]()
  val keywordTokens = List[StringAndLocation]()
}
case class PreDeadlockFreedom(deadlockFreedomPred: PreExpr, keywordTokens: List[StringAndLocation]) extends PreTerminationCriterion{
  val getAllPreExprs = List(deadlockFreedomPred)
}
case class PreLockFreedom(lockFreedomPred: PreExpr, keywordTokens: List[StringAndLocation]) extends PreTerminationCriterion{
  val getAllPreExprs = List(lockFreedomPred)
}

sealed abstract class OwnershipPredicate extends ExtractPreExprs with ExtractTokens{
  val progTokens = List[StringAndLocation]()
  val labelTokens = List[PreLabelToken]()
  /**
   * Ownership predicates carry no keywords of their own; the enclosing ownership entry holds them.
   */
  val keywordTokens = List[StringAndLocation]()
}
case object NoOwnershipPredicate extends OwnershipPredicate{
  val getAllPreExprs = List[PreExpr]()
}
case class GivenOwnershipPredicate(predicate: PreOp) extends OwnershipPredicate{
  val getAllPreExprs: List[PreExpr] = List(predicate)
}
case class GeneratedOwnershipPredicate(sym: Symbol) extends OwnershipPredicate{
  /**
   * A generated predicate is only a symbol, so it contributes no expressions.
   */
  val getAllPreExprs = List[PreExpr]()
}

case class PreExprOwnedBy(ownee: PreExpr, owner: PreExpr,
                          predicate: OwnershipPredicate, keywordTokens: List[StringAndLocation]) extends
    ExtractPreExprs with ExtractTokens{
  val progTokens = List[StringAndLocation]()
  val labelTokens = List[PreLabelToken]()

  /**
   * Ownee precedes owner, then the predicate's expressions; with a given predicate this yields
   * three expressions, with a generated one two.
   */
  val getAllPreExprs = List(ownee, owner) ::: predicate.getAllPreExprs
}
case class PreASMOwnedBy(ownee: SymbolAndLocation, owner: PreExpr, predicate: OwnershipPredicate,
                         keywordTokens: List[StringAndLocation]) extends
   ExtractPreExprs with ExtractTokens{
  val progTokens = List[StringAndLocation]()
  val labelTokens = List[PreLabelToken]()

  /**
   * The ASM ownee is a SymbolAndLocation, so only the owner and the predicate's expressions are
   * listed.
   */
  val getAllPreExprs = owner :: predicate.getAllPreExprs
}
case class PreOwnershipField(field: PreExpr, predicate: OwnershipPredicate, keywordTokens: List[StringAndLocation]) extends
    ExtractPreExprs with ExtractTokens{
  val progTokens = List[StringAndLocation]()
  val labelTokens = List[PreLabelToken]()

  val getAllPreExprs = field :: predicate.getAllPreExprs
}
