package kiv.congruence

import kiv.expr.Ap
import kiv.expr.Expr
import kiv.util.Primitive._
import kiv.util.Usererror
import kiv.congruence.ACRewritesFct.ACRewriteRule
import kiv.congruence.ARewritesFct._
import kiv.simplifier.Csimprule
import kiv.congruence.CongruenceDevUtils._
import kiv.compat.CollectionConverters.ListBufferFrom

/**
 * An equation is stored as a ARewriteRule, which is a pair of Args-objects, i.e. List[Expr].
 */
object ARewritesFct {
  type Args = List[Expr]

  /**
   * Rules of depth 5 or more produce no critical pairs.
   */
  private val maxGenerationDepth = 5

  /**
   * A ARewriteRule "lhs -> rhs" must always satisfy lhs > rhs wrt. this order.
   * Warning: This order is stronger than (has less pairs of equal elements than) the ConstOrder this was created from,
   * since it must hold that lhs != rhs for all rewrite rules lhs -> rhs.
   */
  case class AdmissibleOrder(constOrder: ConstOrder) extends Ordering[List[Expr]] {
    override def compare(xs: List[Expr], ys: List[Expr]): Int = {
      // Shorter lists are always smaller, so a rule never lengthens the list it rewrites. Example:
      // [a,b] > [c] whatever the constants. For [a,b] and [a,c], the first position where
      // ConstOrder differs, here b against c, decides. The result is 0 only for equal lengths with
      // pairwise equal constants.
      val lenC = lengthCompare(xs, ys) // Using the length should be faster than the lexicographical order on the following line.
      if (lenC != 0) lenC
      else xs.iterator.zip(ys.iterator).map(p => constOrder.compare(p._1, p._2)).find(_ != 0).getOrElse(0)
    }
  }

  def ppf(fct: Expr, args: Args, builder: StringBuilder = new StringBuilder()): StringBuilder = {
    import kiv.printer.Prettyprint.xpp
    import CongruenceDevUtils.pp
    builder ++= xpp(fct)
    pp(args, builder)
  }

  object ARewriteRule {
    def orientedFrom(args1: Args, args2: Args, depth: Int, order: AdmissibleOrder): ARewriteRule = {
      // gteq keeps args1 as lhs when both sides compare equal.
      if (order.gteq(args1, args2)) ARewriteRule(args1, args2, depth)
      else ARewriteRule(args2, args1, depth)
    }
  }
  case class ARewriteRule(lhs: Args, rhs: Args, depth: Int) {
    override def toString: String = {
      val builder = CongruenceDevUtils.pp(lhs)
      builder ++= " → "
      CongruenceDevUtils.pp(rhs, builder)
      builder.result()
    }

    def pp(fct: Expr): String = {
      val builder = ARewritesFct.ppf(fct, lhs)
      builder ++= " → "
      ARewritesFct.ppf(fct, rhs, builder)
      builder.result()
    }
  }

  private object SpecialConstants {
    def from(fct: Expr, constRewrites: ConstRewrites): SpecialConstants = {
      SpecialConstants(
        // Note the call to ConstRewrites.normalize() in order to satisfy the precondition of the function isCandidateForTrivialRule().
        FctProps.leftNeutralElt(fct).map(constRewrites.normalize),
        FctProps.rightNeutralElt(fct).map(constRewrites.normalize),
        FctProps.leftAbsorbingElt(fct).map(constRewrites.normalize),
        FctProps.rightAbsorbingElt(fct).map(constRewrites.normalize))
    }
  }
  private case class SpecialConstants private(val normalizedLeftId: Option[Expr], val normalizedRightId: Option[Expr],
                                      val normalizedLeftAbs: Option[Expr], val normalizedRightAbs: Option[Expr])

  def isCandidateForTrivialRule(lhs: Args, rhs: Args, consts: SpecialConstants): Boolean = {
    // Precondition: lhs and rhs must be fully normalized wrt. ConstRewrites (not necessarily wrt. ARewrites).
    // This makes sense since normalizing commutes with application of a ARewriteRule with ConstRewrites.
    if (lengthNeq(rhs, 1)) return false
    // If the constant occurs in lhs, replacing it by lhs in tryApply would reintroduce it on every
    // step and never stop.
    if (lhs.contains(rhs.head)) return false

    val rhsE = rhs.head
    // Neutral and absorbing constants are removed or collapsed by applyNeutral and applyAbsorb, so
    // they are kept out of trivial rules, as the class invariant asks.
    !consts.normalizedLeftId.contains(rhsE) && !consts.normalizedRightId.contains(rhsE) &&
      !consts.normalizedLeftAbs.contains(rhsE) && !consts.normalizedRightAbs.contains(rhsE)
  }
  def isCandidateForTrivialRule(fct: Expr, lhs: Args, rhs: Args, constRewrites: ConstRewrites): Boolean = {
    isCandidateForTrivialRule(lhs, rhs, SpecialConstants.from(fct, constRewrites))
  }

  // Warning: Do not use the constructor of ARewritesFct anywhere else but in this file.
  @inline def create(fct: Expr, newRules: List[ARewriteRule], newTrivialRules: BiMap[Expr, Args]) =
    new ARewritesFct(fct, newRules, newTrivialRules)
  def empty(fct: Expr) = create(fct, List.empty[ARewriteRule], BiMap.empty[Expr, Args])
}

/**
 * Contains rewrite and trivial rules for one function symbol. Parts of the code are optimized for applying rewrite rules.
 *
 * Invariants:
 *  - Always exactly one ARewritesFct exists for one fct.
 *  - For all x - [y] in trivialRules it holds that x > y wrt. ConstOrder. Especially trivialRules can not contain any useless rules, like x - [x].
 *  - For all lhs - rhs in rules it holds that lhs > rhs wrt. the AdmissibleOrder. Especially rules can not contain any useless rules, like lhs - lhs.
 *  - For all trivialRules of the form x - [y], no rules contain the expression x. This ensures confluence.
 *  - For all trivialRules y contains no 'useless' constants. Especially L and R are not split into constants as long as trivialRules is not empty.
 *    - 'Useless' means the constant is left or right neutral or absorbing.
 *    - This is not a strict invariant but should help keeping the equality rewrite rules small by reducing all neutral and absorbing elements.
 */
case class ARewritesFct private(val fct: Expr, private val rules: List[ARewriteRule], private val trivialRules: BiMap[Expr, Args]) {
  import ARewritesFct._

  /**
   * Creates critical pairs between all rules (oldRule) and a new rule (newRule).
   * For each overlap of a suffix of one left hand side with a prefix of the other one, the resulting critical pair is enqueued.
   */
  private def enqueueCriticalPairs(newRule: ARewriteRule, constOrder: ConstOrder,
                                   consts: SpecialConstants, todos: CongruenceTodos,
                                   registerRule: Csimprule => Unit): Unit = {

    def processOldRule(oldRule: ARewriteRule): Unit = {
      // Do not generate critical pairs from too deep rules
      if (oldRule.depth >= maxGenerationDepth) return

      // A critical pair gets one more than its deeper parent. Parents of depths 2 and 4 give 5,
      // and a rule of depth 5 yields no further pairs, which bounds the completion.
      val newDepth = Math.max(newRule.depth, oldRule.depth) + 1
      val minLength = lengthMin(newRule.lhs, oldRule.lhs)

      def gen(lhsA: Args, rhsA: Args, lhsB: Args, rhsB: Args): Unit = {
        // For overlap length i, the word lhsA ++ lhsB.drop(i) can be rewritten by either rule, and
        // the two results form the critical pair. Example: lhsA = [a,b], lhsB = [b,c], i = 1 gives
        // [a,b,c], critA = rhsA ++ [c] and critB = [a] ++ rhsB. Going up to i = minLength also
        // catches the shorter lhs being a prefix or suffix of the longer one.
        for (i <- 1 to minLength) {
          if (lhsA.takeRight(i).sameElements(lhsB.take(i))) {
            val critA = rhsA ::: lhsB.takeRight(lhsB.length - i)
            val critB = ListBufferFrom(lhsA.iterator.take(lhsA.length - i)).prependToList(rhsB)
            // The pieces come from rules already normalized wrt. ConstRewrites, so only this.rules
            // are applied. Pairs whose sides meet are dropped.
            normalizeRuleOfNormalizedConstants(critA, critB, newDepth, consts, constOrder, registerRule) foreach {
              critPair =>
                logCC(s"A: New critical pair: ${critPair.pp(fct)}")
                todos.enqueueAEq(fct, critPair)
            }
          }
        }
      }

      // The two calls search overlaps in both directions, new-then-old and old-then-new.
      gen(newRule.lhs, newRule.rhs, oldRule.lhs, oldRule.rhs)
      gen(oldRule.lhs, oldRule.rhs, newRule.lhs, newRule.rhs)
    }

    // A new rule that is too deep produces no critical pairs at all.
    if (newRule.depth >= maxGenerationDepth) return
    rules foreach processOldRule
  }

  /**
   * Iterator over all equations represented by this ARewritesFct.
   */
  def rulesIter: Iterator[(Expr, ARewriteRule)] = {
    val iterRules = rules.iterator.map((this.fct, _))
    // A trivial rule c ↦ args is shown as args → [c] at depth 0.
    val iterTrivialRules = trivialRules.iterator.map(rule => (this.fct, ARewriteRule(rule._2, List(rule._1), 0)))
    iterRules ++ iterTrivialRules
  }

  /**
   * This counts both ordinary and trivial rules.
   */
  def size = rules.length + trivialRules.size

  /**
   * Replaces every constant in args that has a trivial rule by its expansion.
   */
  private def expandTrivialRules(args: Args): Args = {
    if (args.isEmpty) return args
    // A single argument with a trivial rule becomes its whole expansion; otherwise the same list
    // is returned.
    if (lengthEq(args, 1)) return trivialRules.byLeft(args.head).getOrElse(args)

    val newList = scala.collection.mutable.ListBuffer.empty[Expr]
    // Example: with c ↦ [a,b], [c,d] becomes [a,b,d].
    args.foreach(expr => trivialRules.byLeft(expr) match {
      case Some(it) => newList ++= it
      case None => newList += expr
    })
    newList.toList
  }

  //Normalizes termlist wrt. to both this.trivialRules and constRewrites.
  //Must only be called for normalized(!) constRewrites, not just any const rewrites.
  private def termlistToNormalizedArgs(termlist: List[Expr], constRewrites: ConstRewrites, consts: SpecialConstants,
                                       registerRule: Csimprule => Unit): Args = {
    // Constants are normalized first so they match the keys of trivialRules. Expansion comes
    // before applyRules so that rules can match inside expanded constants.
    val l1 = termlist.map(constRewrites.normalize)
    val l2 = expandTrivialRules(l1)
    applyRules(l2, consts, registerRule)
  }

  def withNewTrivialRule(newConstant: Expr, newArgs: Args): ARewritesFct = {
    assertCC(trivialRules.byLeft(newConstant).isEmpty)
    assertCC(trivialRules.byRight(newArgs).isEmpty)

    val newTrivialRules = trivialRules + (newConstant -> newArgs)
    create(fct, rules, newTrivialRules)
  }

  /**
   * Will only call registerRule for the neutral and absorbing element rules of fct if the respective rule is needed for rewriting.
   */
  def normalize(termlist: List[Expr], constRewrites: ConstRewrites, registerRule: Csimprule => Unit): Expr = {
    val consts = SpecialConstants.from(fct, constRewrites)
    val normalizedArgs = termlistToNormalizedArgs(termlist, constRewrites, consts, registerRule)
    // A normal form that is exactly some constant's expansion is folded back into that constant.
    val constOpt = trivialRules.byRight(normalizedArgs)
    // An empty list means every element was neutral. The left neutral element is preferred, and
    // .get throws when fct has none. A single element is returned bare rather than as a
    // one-argument application.
    constOpt.getOrElse(
      if (normalizedArgs.isEmpty) consts.normalizedLeftId.getOrElse(consts.normalizedRightId.get)
      else if (lengthEq(normalizedArgs, 1)) normalizedArgs.head else Ap(fct, normalizedArgs))
  }

  /** Applies the rules from this.rules on termlist until it is in normal form. */
  private def applyRules(termlist: Args, consts: SpecialConstants, registerRule: Csimprule => Unit): Args = {
    // It's quite simple; we just loop over all rules and try to apply them on termlist until termlist is in normal form.
    def rec(current: Args): Args = {
      // mapFind takes the first rule in list order that applies, and rec stops only when none
      // applies.
      val res = mapFind(rules)(tryApply(current, _, consts, registerRule))
      if (res.isEmpty) current
      else {
        rec(res.get)
      }
    }
    rec(termlist)
  }

  /**
   * If there is a left and right neutral element of the same value:
   *   1. In all cases, the left and right neutral element simply gets removed.
   * If there is only a left (right) neutral element:
   *   1. All its occurrences get removed, except for one at the last (first) position.
   * If nothing is removed, registerRule is not called.
   */
  private def applyNeutral(args: Args, normalizedLeftId: Option[Expr], normalizedRightId: Option[Expr],
                           registerRule: Csimprule => Unit): Args = {
    // With a two-sided neutral element both values must coincide, and require throws otherwise.
    // Every occurrence is removed, e.g. [e,a,e] becomes [a].
    if (normalizedLeftId.isDefined && normalizedRightId.isDefined) {
      require(normalizedLeftId == normalizedRightId)
      val normalizedId = normalizedLeftId.get

      val res = sfilterNot[Expr](args)(_ == normalizedId)
      // ne compares identity, so the rules are registered only when filtering produced a different
      // list.
      if (res ne args) {
        fct.rawop.has_lidp.foreach(it => registerRule(it._2))
        fct.rawop.has_ridp.foreach(it => registerRule(it._2))
      }
      return res
    } else if (normalizedLeftId.isDefined) {
      // e·x = x needs an element to the right, so an occurrence in last position stays: [e,a,e]
      // becomes [a,e].
      val res = sFilterWithPos(args)((e, pos) => !(e == normalizedLeftId.get && pos != FilterPos.Last))
      if (res ne args)
        fct.rawop.has_lidp.foreach(it => registerRule(it._2))
      return res
    } else if (normalizedRightId.isDefined) {
      // x·e = x needs an element to the left, so [e,a,e] becomes [e,a].
      val res = sFilterWithPos(args)((e, pos) => !(e == normalizedRightId.get && pos != FilterPos.First))
      if (res ne args)
        fct.rawop.has_ridp.foreach(it => registerRule(it._2))
      return res
    }

    args
  }

  /**
   * From the Simplifier:
   *
   * a-L=a
   * if lhs 1 = L , L-rhs 2 =L = lhs 1 ++ rhs 2 = L
   * b:(lhs1 ++ L ++ rhs1)-rhs2 = if lhs1 = L then L else
   *                              if rhs1 = L then L else
   *                              if rhs2 = L then L else b fi fi fi
   * L-a=a
   * if rhs 1 = L , lhs 2 = L-lhs 1 ++ rhs 1 =L-rhs 2 == lhs 2 = rhs 2 ++ rhs 1
   * b:lhs1 ++ a ++ rhs1)-rhs2 = if lhs1 = L then b fi
   *
   * Will only call registerRule if needed for rewriting.
   */
  private def applyAbsorb(args: Args, normalizedLeftAbs: Option[Expr], normalizedRightAbs: Option[Expr],
                          registerRule: Csimprule => Unit): Args = {
    if (normalizedLeftAbs.isDefined && normalizedRightAbs.isDefined) {
      // Warning: Does this rewrite rule terminate w/ the rewrite rules for applying the neutral element?

      if (args.contains(normalizedLeftAbs.get) && lengthGte(args, 2)) {
        fct.rawop.has_labs.foreach(it => registerRule(it._2))
        fct.rawop.has_rabs.foreach(it => registerRule(it._2))
        // Returns Args with one element: normalizedLeftAbsorb
        return List(normalizedLeftAbs.get)
      }
    } else if (normalizedLeftAbs.isDefined) {
      // z·x = z drops everything after the first occurrence, e.g. [a,z,b,c] becomes [a,z]. index +
      // 2 requires at least one element after z.
      val index = args.indexOf(normalizedLeftAbs.get)
      if (index >= 0 && lengthGte(args, index + 2) /* ensures that something gets dropped */) {
        fct.rawop.has_labs.foreach(it => registerRule(it._2))
        return args take (index + 1)
      }
    } else if (normalizedRightAbs.isDefined) {
      // x·z = z drops everything before the last occurrence, e.g. [a,z,b,z,c] becomes [z,c]. Nil
      // means no occurrence, and the identical list means z is already at the head.
      val li0 = lastSuffixWithHead(args)(normalizedRightAbs.get)
      if (li0 != Nil && (li0 ne args)) {
        fct.rawop.has_rabs.foreach(it => registerRule(it._2))
        return li0
      }
    }

    args
  }

  private def cancel(lhs: Args, rhs: Args, registerRule: Csimprule => Unit): (Args, Args) = {
    if (lhs.isEmpty || rhs.isEmpty) return (lhs, rhs)

    var lhs0 = lhs
    var rhs0 = rhs
    // Left cancellation turns a·x = a·y into x = y, e.g. [a,b,c] and [a,d] become [b,c] and [d].
    // Right cancellation then works on the reversed lists.
    if (FctProps.isLeftCancellative(fct) && lhs0.head == rhs0.head) {
      val res = dropCommonPrefix(lhs, rhs)
      lhs0 = res._1
      rhs0 = res._2
      fct.rawop.is_lcancellative.foreach(registerRule)
    }
    // The prefix step may have emptied a side, and then the suffix step is skipped.
    if (FctProps.isRightCancellative(fct) && lhs0.nonEmpty && rhs0.nonEmpty) {
      val revLhs = lhs0.reverse
      val revRhs = rhs0.reverse
      if (revLhs.head == revRhs.head) {
        val res = dropCommonPrefix(revLhs, revRhs)
        lhs0 = res._1.reverse
        rhs0 = res._2.reverse
        fct.rawop.is_rcancellative.foreach(registerRule)
      }
    }
    (lhs0, rhs0)
  }

  /**
   * Normalizes the termlists lhs and rhs into an equivalent rule lhs' - rhs' with lhs' > rhs'.
   * Returns None if both sides become equal.
   */
  private def normalizeRule(rule: ARewriteRule, constRewrites: ConstRewrites, consts: SpecialConstants,
                            order: ConstOrder, registerRule: Csimprule => Unit): Option[ARewriteRule] = {
    val normLhs = termlistToNormalizedArgs(rule.lhs, constRewrites, consts, registerRule)
    val normRhs = termlistToNormalizedArgs(rule.rhs, constRewrites, consts, registerRule)
    // Orientation comes after cancellation, since cancellation changes lengths.
    val (normLhs2, normRhs2) = cancel(normLhs, normRhs, registerRule)
    if (normLhs2 == normRhs2) None else Some(ARewriteRule.orientedFrom(normLhs2, normRhs2, rule.depth, AdmissibleOrder(order)))
  }
  /**
   * Normalizes the termlists lhs and rhs into an equivalent rule lhs' - rhs' with lhs' > rhs'.
   * Returns None if both sides become equal.
   */
  private def normalizeRuleOfNormalizedConstants(lhs: Args, rhs: Args, depth: Int, consts: SpecialConstants,
                                                 order: ConstOrder, registerRule: Csimprule => Unit): Option[ARewriteRule] = {
    val normLhs = applyRules(lhs, consts, registerRule)
    val normRhs = applyRules(rhs, consts, registerRule)
    val (normLhs2, normRhs2) = cancel(normLhs, normRhs, registerRule)
    if (normLhs2 == normRhs2) None else Some(ARewriteRule.orientedFrom(normLhs2, normRhs2, depth, AdmissibleOrder(order)))
  }

  /**
   * Applies the given ARewriteRule to args and applies all standard rules (absorb, neutral) afterwards.
   * Will only call registerRule if needed for rewriting.
   */
  private def tryApply(args: Args, rule: ARewriteRule, consts: SpecialConstants,
                       registerRule: Csimprule => Unit): Option[Args] = {
    // None is returned only when the rule does not match at all. After that the same rule is
    // repeated, removing neutral and then absorbing elements after each step, until it no longer
    // matches.
    val newArgs = tryApplyOnce(args, rule, consts, registerRule)
    if (newArgs.isEmpty) {
      return None
    }

    def rec(current: Args): Args = {
      val option = tryApplyOnce(current, rule, consts, registerRule)
      if (option.isEmpty) current
      else rec(applyAbsorb(applyNeutral(option.get, consts.normalizedLeftId, consts.normalizedRightId, registerRule),
        consts.normalizedLeftAbs, consts.normalizedRightAbs, registerRule))
    }

    Some(rec(applyAbsorb(applyNeutral(newArgs.get, consts.normalizedLeftId, consts.normalizedRightId, registerRule),
      consts.normalizedLeftAbs, consts.normalizedRightAbs, registerRule)))
  }

  /**
   * Rewrites termlist[i..i+rule.lhs.length] with rule.rhs, if possible. Only rewrites at first possible index.
   * If the neutral element is used, calls registerRules.
   */
  private def tryApplyOnce(args: Args, rule: ARewriteRule, consts: SpecialConstants,
                           registerRule: Csimprule => Unit): Option[Args] = {
    // Only the first occurrence is rewritten, and tryApply repeats for later ones.
    val indexOfSlice = args.view.indexOfSlice(rule.lhs)
    indexOfSlice match {
      case -1 =>
        // Test if it can be applied using the neutral element.
        if (consts.normalizedRightId.isDefined && consts.normalizedLeftId.isDefined) return None

        if (consts.normalizedLeftId.isDefined) {
          // Check if last element of rule.lhs is the neutral element
          val lhsEndsWithLid = consts.normalizedLeftId.contains(rule.lhs.last)
          if (!lhsEndsWithLid) return None

          val checkLhs = rule.lhs.dropRight(1)
          // Check that this does not lead to an endless loop.
          if (rule.rhs == checkLhs) return None

          // A left neutral element e satisfies e·x = x, so a lhs [p…, e] still matches p… when
          // some element x follows: p…·x = p…·(e·x) = (p…·e)·x. Searching args without its last
          // element guarantees such an x. Example: rule [a,b,e] → [c] turns [a,b,d] into [c,d].
          val indexOfSlice = args.view.dropRight(1).indexOfSlice(checkLhs)
          indexOfSlice match {
            case -1 => None
            case _ => {
              fct.rawop.has_lidp.foreach(it => registerRule(it._2))
              Some(replaceRange(args, indexOfSlice, indexOfSlice + rule.lhs.length - 1, rule.rhs))
            }
          }
        } else if(consts.normalizedRightId.isDefined) {
          // Check if first element of rule.lhs is the neutral element
          val startsWithRid = consts.normalizedRightId.contains(rule.lhs.head)
          if (!startsWithRid) return None

          val checkLhs = rule.lhs.tail
          // Check that this does not lead to an endless loop.
          if (checkLhs == rule.rhs) return None

          // This mirrors the left case for a right neutral element. The search runs on args.tail
          // so that some element d precedes the match, and 1 is added back to get the index in
          // args. Example: rule [e,a] → [c] turns [d,a] into [d,c].
          val indexOfSlice = args.tail.indexOfSlice(checkLhs)
          indexOfSlice match {
            case -1 => None
            case _ => {
              fct.rawop.has_ridp.foreach(it => registerRule(it._2))
              Some(replaceRange(args, indexOfSlice + 1, indexOfSlice + rule.lhs.length, rule.rhs))
            }
          }
        } else None
      case _ =>
        // Replace range!
       Some(replaceRange(args, indexOfSlice, indexOfSlice + rule.lhs.length, rule.rhs))
    }
  }

  def addEquation(eq: ARewriteRule, constRewrites: ConstRewrites,
                  todos: CongruenceTodos,
                  order0: ConstOrder,
                  registerRule: Csimprule => Unit): ARewritesFct = {

    val consts = SpecialConstants.from(fct, constRewrites)
    val order = ConstOrder.noAps(order0) // See the documentation of ConstOrder.noAps.
    val admOrder = AdmissibleOrder(order)

    val newRuleOpt = normalizeRule(eq, constRewrites, consts, order, registerRule)
    // eq is useless
    if (newRuleOpt.isEmpty) {
      logCC(s"A: Dropping ${eq.pp(fct)}")
      return this
    }
    val newRule: ARewriteRule = newRuleOpt.get

    def extractConst(args: Args) = {
      // An empty side stands for the neutral element, and .get throws if fct has none.
      if (args == Nil) consts.normalizedLeftId.getOrElse(consts.normalizedRightId.get)
      else args.head
    }

    // Found const = const
    if (lengthLte(newRule.lhs, 1)) {
      // AdmissibleOrder compares length first, so a lhs of at most one element forces a rhs of at
      // most one. Both sides empty would have been equal and dropped, so lhs has exactly one
      // element here.
      assertCC(newRule.rhs.length <= 1, s"newRule '${newRule.pp(fct)}' does not adhere to admissible order!")
      val cLhs = extractConst(newRule.lhs)
      val cRhs = extractConst(newRule.rhs)

      logCC(s"A: Found const equality: ${newRule.lhs.head}=${if (newRule.rhs.isEmpty) FctProps.neutralElt(fct).get else newRule.rhs.head}" +
        s" from ${eq.pp(fct)}")

      todos.enqueueConstEq(cLhs, cRhs)
      return this
    }

    // Found expr = const
    if (lengthEq(newRule.rhs, 1)) {
      val rhs = newRule.rhs.head

      // rhs is normalized with trivial expansions applied, so it cannot be the key of a trivial
      // rule.
      assertCC(trivialRules.byLeft(rhs).isEmpty)
      // If lhs already is another constant's expansion, both constants denote the same value, so
      // only a constant equation is needed.
      val otherConstOpt = trivialRules.byRight(newRule.lhs)
      if (otherConstOpt.isDefined) {
        val otherConst = otherConstOpt.get
        logCC(s"A: Found const equality in trivial rule: ${otherConst}=${rhs}" + s" from ${eq.pp(fct)}")
        todos.enqueueConstEq(rhs, otherConst)
        return this
      }

      if (isCandidateForTrivialRule(newRule.lhs, newRule.rhs, consts)) {
        // Add a trivial rule lhs - [rhs], do inter reduction and return.
        return addEquationTrivialRule(newRule, consts, admOrder, todos, registerRule)
      }
    }

    logCC(s"A: Adding ${newRule.pp(fct)}" + (if (!(newRule equals eq)) s"        from ${eq.pp(fct)}" else ""))
    // Critical pairs are formed against the rules as they were before newRule joins them.
    enqueueCriticalPairs(newRule, order, consts, todos, registerRule)
    val newRules = addEquationInterreduceRules(newRule, consts, admOrder, todos, registerRule)
    val newTrivialRules = addEquationInterreduceTrivialRules(newRule, consts, todos, registerRule)
    create(fct, newRules, newTrivialRules)
  }

  private def addEquationTrivialRule(newRule: ARewriteRule, consts: SpecialConstants,
                                     admOrder: AdmissibleOrder, todos: CongruenceTodos,
                                     registerRule: Csimprule => Unit): ARewritesFct = {

    // The rule is reversed, with lhs [c] and the expansion as rhs, so tryApply replaces c by its
    // expansion. This keeps the invariant that no rule contains a constant that has a trivial
    // rule.
    val trivialRule = ARewriteRule(newRule.rhs, newRule.lhs, newRule.depth)
    logCC(s"A: Adding trivial rule ${trivialRule.pp(fct)}")

    // 1. Add the new rule
    // 2. Use the new rule for reducing all rules of fct on lhs and rhs
    var newTrivialRules = this.trivialRules
    // Expansions containing c are expanded further. If one then equals another constant's
    // expansion, the two constants are equal.
    for ((otherConst, otherArgs) <- this.trivialRules) {
      val newOtherArgs = tryApply(otherArgs, trivialRule, consts, registerRule)
      if (newOtherArgs.isDefined) {
        val trivialConstForNewOtherArgs = newTrivialRules.byRight(newOtherArgs.get)
        if (trivialConstForNewOtherArgs.isDefined) {
          logCC(s"A: Found const equality: ${otherConst}=${trivialConstForNewOtherArgs.get}")
          todos.enqueueConstEq(otherConst, trivialConstForNewOtherArgs.get)
        } else newTrivialRules += (otherConst -> newOtherArgs.get)
      }
    }
    // The new entry is added after the loop, so the loop neither rewrites it nor finds it through
    // byRight.
    newTrivialRules = newTrivialRules + (newRule.rhs.head -> newRule.lhs)
    val newRules = sFilterMap(rules) { rule =>
      val newLhs = tryApply(rule.lhs, trivialRule, consts, registerRule)
      val newRhs = tryApply(rule.rhs, trivialRule, consts, registerRule)
      // Expanding c changes lengths, so a rule whose lhs changed is removed and enqueued for
      // normalization and re-orientation.
      if (newLhs.nonEmpty) {
        // The lhs was rewritten, so the rule is enqueued again.
        todos.enqueueAEq(fct, ARewriteRule.orientedFrom(newLhs.get, newRhs.getOrElse(rule.rhs), rule.depth, admOrder))
        None
      } else if (newRhs.nonEmpty) {
        // Interreduce RHS, repeat until no further interreductions possible.
        // Can't use the normalize-function, because rhs might not have length 1 anymore
        val redRhs = interreduceRhs(newRhs.get, tryApply(_, trivialRule, consts, registerRule), consts, registerRule)
        todos.enqueueAEq(fct, ARewriteRule.orientedFrom(rule.lhs, redRhs, rule.depth, admOrder))
        None
      } else Some(rule)
    }

    create(fct, newRules, newTrivialRules)
  }

  // Interreduce all existing rules by the new rule.
  // Note that there's no point in interreducing by trivial rules as well since the new rule does not add anything to
  // the trivial rules.
  private def addEquationInterreduceRules(newRule: ARewriteRule, consts: SpecialConstants,
                                          admOrder: AdmissibleOrder, todos: CongruenceTodos,
                                          registerRule: Csimprule => Unit): List[ARewriteRule] = {
    // newRule is placed first, so applyRules tries it before any older rule.
    newRule :: sFilterMap(this.rules) { oldRule =>
      val lhsInterreducable = tryApply(oldRule.lhs, newRule, consts, registerRule)
      if (lhsInterreducable.isDefined) {
        // newRule can be used to reduce oldRule's lhs.
        // Then, re-oriented the reduced oldRule and add the new rule to the set of rules.

        // Only the LHS of the implication was rewritten, therefore newRule should also be applied to the RHS.
        val ruleLhs = lhsInterreducable.get
        val ruleRhs = tryApply(oldRule.rhs, newRule, consts, registerRule).getOrElse(oldRule.rhs)

        // Warning!: Removing useless rules is CRUCIAL for termination of the completion, at least when using -depth.
        if (ruleLhs != ruleRhs) {
          val rewrittenRule = ARewriteRule.orientedFrom(ruleLhs, ruleRhs, oldRule.depth, admOrder)
          logCC(s"A: LHS interreduced; ${oldRule.pp(fct)}  to  ${rewrittenRule.pp(fct)}")
          todos.enqueueAEq(fct, rewrittenRule)
          None
        } else {
          logCC(s"A: LHS interreduced; dropping: ${oldRule.pp(fct)}")
          assertCC(oldRule != newRule)
          None
        }
      } else {
        val rhsInterreducable = tryApply(oldRule.rhs, newRule, consts, registerRule)
        if (rhsInterreducable.isDefined) {
          // Before reducing the RHS-normalform further,
          // it must be tested if the whole oldRule becomes a trivial rule or something cancellation applies.

          var newRhs = rhsInterreducable.get

          // Interreduce RHS, repeat until no further interreductions possible.
          // Can't use the normalize-function, because rhs might not have length 1 anymore
          newRhs = interreduceRhs(newRhs, tryApply(_, newRule, consts, registerRule), consts, registerRule)

          // Warning!: Removing useless rules is CRUCIAL for termination of the completion, at least when using -depth.
          if (oldRule.lhs == newRhs) {
            logCC(s"A: RHS interreduced; dropping ${oldRule.pp(fct)}")
            None
          } else if (isCandidateForTrivialRule(oldRule.lhs, newRhs, consts)) {
            // A rhs that shrank to one constant may now qualify as a trivial rule, so the rule
            // goes through addEquation again.
            val rewrittenRule = ARewriteRule.orientedFrom(oldRule.lhs, newRhs, oldRule.depth, admOrder)
            logCC(s"A: RHS interreduced; candidate for trivial rule: ${oldRule.pp(fct)}  to  ${rewrittenRule.pp(fct)}")
            todos.enqueueAEq(fct, rewrittenRule)
            None
          } else {
            val res = cancel(oldRule.lhs, newRhs, registerRule)
            // cancel hands back the very same lhs object unless a cancellation branch ran, so
            // identity tells whether anything was cancelled.
            val wasCancelled = res._1 ne oldRule.lhs
            if (wasCancelled) {
              logCC(s"A: RHS interreduced: ${oldRule.pp(fct)} to ${ppf(fct, newRhs)}; cancellation.")
              val rewrittenRule = ARewriteRule(res._1, res._2, oldRule.depth)
              todos.enqueueAEq(fct, rewrittenRule)
              None
            } else {
              logCC(s"A: RHS interreduced: ${oldRule.pp(fct)} to ${ppf(fct, newRhs)}")
              // Only the rhs got smaller wrt. the order, so lhs > rhs still holds and the rule
              // stays in place.
              val rewrittenRule = ARewriteRule(oldRule.lhs, newRhs, oldRule.depth)
              Some(rewrittenRule)
            }
          }
        } else {
          // Nothing can be simplified, so keep the old rule.
          Some(oldRule)
        }
      }
    }
  }
  private def addEquationInterreduceTrivialRules(newRule: ARewriteRule, consts: SpecialConstants,
                                                 todos: CongruenceTodos,
                                                 registerRule: Csimprule => Unit): BiMap[Expr, Args] = {
    var newTrivialRules = this.trivialRules
    for ((expr, expansion) <- this.trivialRules) {
      val newExpansion = tryApply(expansion, newRule, consts, registerRule)
      if (newExpansion.isDefined) {
        val reducedExpansion = interreduceRhs(newExpansion.get, tryApply(_, newRule, consts, registerRule), consts, registerRule)
        // An expansion reduced to at most one element makes its constant equal to that element, or
        // to the neutral element when empty, so the trivial rule is removed.
        if (lengthLte(reducedExpansion, 1)) {
          newTrivialRules = newTrivialRules.removedLeft(expr)
          val newConst = if (reducedExpansion.isEmpty) consts.normalizedLeftId.getOrElse(consts.normalizedRightId.get) else reducedExpansion.head
          todos.enqueueConstEq(expr, newConst)
        } else {
          // An expansion equal to another constant's expansion makes the two constants equal, and
          // only the other constant keeps it.
          val newConst = newTrivialRules.byRight(reducedExpansion)
          if (newConst.nonEmpty) {
            todos.enqueueConstEq(expr, newConst.get)
            newTrivialRules = newTrivialRules.removedLeft(expr)
          } else newTrivialRules += ((expr, reducedExpansion))
        }
      }
    }
    newTrivialRules
  }

  // Replaces the constant toRewrite by rewriteTo in the rules of fct.
  // If toRewrite has a trivial rule, that rule is removed and enqueued again as an equation.
  // Otherwise a trivial rule of rewriteTo is removed and enqueued again, and all rules and trivial rules
  // containing toRewrite are rewritten; rules and trivial rules that have to be reoriented are enqueued again.
  def reduceConstant(toRewrite: Expr, rewriteTo: Expr, constRewrites: ConstRewrites, order: ConstOrder,
                     todos: CongruenceTodos,
                     registerRule: Csimprule => Unit): ARewritesFct = {

    val admOrder = AdmissibleOrder(order)
    val consts = SpecialConstants.from(fct, constRewrites)

    val toRewriteExpansion = trivialRules.byLeft(toRewrite)
    val rewriteToExpansion = trivialRules.byLeft(rewriteTo)

    def rewrite(args: Args) = {
      // The renaming comes first; absorbing and neutral elements it produces are then collapsed
      // and removed.
      applyNeutral(applyAbsorb(sMap[Expr](args)(it => if (it == toRewrite) rewriteTo else it),
        consts.normalizedLeftAbs, consts.normalizedRightAbs, registerRule),
        consts.normalizedLeftId, consts.normalizedRightId, registerRule)
    }

    // Remove toRewrite from its expansion's class and enqueue the generated critical pair.
    if (toRewriteExpansion.isDefined) {
      // By the class invariant no rule contains toRewrite when it has a trivial rule, so only that
      // trivial rule goes. Re-enqueuing its expansion lets it be normalized under the new
      // representative.
      val nTrivialRules = trivialRules.removedLeft(toRewrite)
      todos.enqueueAEq(fct, ARewriteRule.orientedFrom(toRewriteExpansion.get, List(toRewrite), 0, admOrder))
      create(fct, rules, nTrivialRules)
    } else {
      // Add the critical pair generated when merging two compound classes.
      var newTrivialRules = trivialRules
      // After renaming, rewriteTo may occur in rules, which the invariant forbids for a constant
      // with a trivial rule. So its trivial rule is removed and re-enqueued.
      if (rewriteToExpansion.isDefined) {
        newTrivialRules = trivialRules.removedLeft(rewriteTo)
        todos.enqueueAEq(fct, ARewriteRule.orientedFrom(rewriteToExpansion.get, List(rewriteTo), 0, admOrder))
      }

      // Rewrite all rules using toRewrite.
      val newRules = scala.collection.mutable.ListBuffer.empty[ARewriteRule]
      rules.foreach((rule: ARewriteRule) => {
        // Renaming inside the lhs can change the order between the sides, so the rule is
        // re-oriented and enqueued.
        if (rule.lhs.contains(toRewrite)) {
          // Important: this code also handles the case when rule.lhs==List(toRewrite).

          val newLhs = rewrite(rule.lhs)
          val newRhs = rewrite(rule.rhs)
          // No reinterreduction needed, since it's just renamed everywhere.
          val newRule = ARewriteRule.orientedFrom(newLhs, newRhs, rule.depth, admOrder)
          todos.enqueueAEq(fct, newRule)
        } else if (rule.rhs.contains(toRewrite)) {
          var newRhs: Args = rewrite(rule.rhs)

          // this.rules still holds rules containing toRewrite, so postApply renames any occurrence
          // they bring back.
          newRhs = interreduceRhs(newRhs, args => {
            if (args.contains(toRewrite))
              Some(rewrite(args))
            else
              None
          },
            consts, registerRule)

          if (isCandidateForTrivialRule(rule.lhs, newRhs, consts)) {
            val newRule = ARewriteRule.orientedFrom(rule.lhs, newRhs, rule.depth, admOrder)
            todos.enqueueAEq(fct, newRule)
          } else {
            // TODO Isn't orientation lost here?
            val res = cancel(rule.lhs, newRhs, registerRule)
            val newRule = ARewriteRule.orientedFrom(res._1, res._2, rule.depth, admOrder)
            val wasCancelled = res._1 ne rule.lhs
            if (wasCancelled) todos.enqueueAEq(fct, newRule)
            else newRules += ARewriteRule(rule.lhs, newRhs, rule.depth)
          }
        } else {
          newRules += rule
        }
      })

      // Rewrite all trivialRules using toRewrite. There's no need for reorientation and reinterreduction.
      for ((expr, args) <- newTrivialRules) {
        // Expansions containing toRewrite are removed and re-enqueued as equations after renaming.
        if (args.contains(toRewrite)) {
          val newArgs = rewrite(args)
          todos.enqueueAEq(fct, ARewriteRule.orientedFrom(List(expr), newArgs, 0, admOrder))
          newTrivialRules = newTrivialRules.removedLeft(expr)
        }
      }

      create(fct, newRules.toList, newTrivialRules)
    }
  }

  /**
    * Replaces every constant C in rules of fct with substitute(C).
    * If substitute(C) for some left hand side C gives C, this rule is not touched.
    * If substitute(C) returns something different for an lhs C, a completion event for substitute(C)=C is generated.
    *
    * All left hand sides in trivialRules are required to be constants!
    */
  def substituteRepresentatives(substitute: Expr => Expr, todos: CongruenceTodos, order0: ConstOrder): ARewritesFct = {
    val order = ConstOrder.noAps(order0) // See the documentation of ConstOrder.noAps.
    val admOrder = AdmissibleOrder(order)

    // newRules can't contain any trivial rules since substitute is required to never return Ap-expressions.
    val newRules = filterMap(this.rules) { rule =>
      val newLhs: Args = rule.lhs.map(substitute)
      val newRhs: Args = rule.rhs.map(substitute)
      val newRule: ARewriteRule = ARewriteRule.orientedFrom(newLhs, newRhs, rule.depth, admOrder)

      // orientedFrom keeps newLhs as lhs unless substitution flipped the order. A rule whose sides
      // became equal is dropped, a flipped rule is enqueued again, and the others are kept.
      if (newLhs == newRhs) None
      else if (newLhs ne newRule.lhs) {
        todos.enqueueAEq(fct, newRule)
        None
      } else Some(newRule)
    }

    val newTrivialRulesList =
      // Both the keys and the expansions are substituted.
      trivialRules.map(it => (substitute(it._1), it._2.map(substitute)))
    var newTrivialRules: BiMap[Expr, Args] = newTrivialRulesList.foldLeft(BiMap.empty[Expr, Args])(_+_)

    create(fct, newRules, newTrivialRules)
  }

  /**
    * Warning: If the resulting rule hasn't changed due to reinterreduction,
    * the resulting object is the same as before.
    */
  private def interreduceRhs(args: Args, postApply: Args => Option[Args], consts: SpecialConstants,
                             registerRule: Csimprule => Unit): Args = {
    def rec(current: Args): Args = {
      // Existing rules are tried first, and postApply only when none of them applies.
      val res = mapFind(rules)(tryApply(current, _, consts, registerRule))
        .orElse(postApply(current))
      if (res.isEmpty) current
      else rec(res.get)
    }

    rec(args)
  }

  def isEmpty = rules.isEmpty && trivialRules.isEmpty
}

object ARewrites {
  private def update(rewrites: ARewrites, fRewrites: ARewritesFct): ARewrites = {
    var newByFct = rewrites.byFct
    // An empty ARewritesFct is removed instead of stored, so byFct only holds non-empty entries
    // and get recreates an empty one on demand.
    if (fRewrites.isEmpty) newByFct = newByFct - fRewrites.fct
    else newByFct = newByFct + (fRewrites.fct -> fRewrites)
    ARewrites(newByFct)
  }

  def empty: ARewrites = ARewrites(Map.empty)
}

final case class ARewrites(private val byFct: Map[Expr, ARewritesFct]) extends AnyVal {
  private def get(fct: Expr): ARewritesFct = byFct.getOrElse(fct, ARewritesFct.empty(fct))

  private def map(fn: ARewritesFct => ARewritesFct): ARewrites = {
    var newRewrites = this
    // fn sees the entries as they were before the call, and update drops results that became
    // empty.
    byFct.values.foreach(rewrites => newRewrites = ARewrites.update(newRewrites, fn(rewrites)))
    newRewrites
  }

  def reduceConstant(toRewrite: Expr, rewriteTo: Expr, constRewrites: ConstRewrites, order: ConstOrder,
                     todos: CongruenceTodos,
                     registerRule: Csimprule => Unit): ARewrites = {
    // toRewrite may itself be an associative function symbol with rules. Those rules move to
    // rewriteTo, into the AC queue when rewriteTo is commutative.
    val rulesOfFct = byFct.get(toRewrite)
    val remaining = ARewrites(byFct - toRewrite)
    if (rulesOfFct.isDefined) {
      logCC(s"The unlikely event that the associative operator ${toRewrite} is being reduced to ${rewriteTo} occurred.")
      if (!FctProps.isAssociative(rewriteTo))
        throw Usererror("Reducing an associative function symbol to a non-associative one is not implemented. The ConstOrder should prevent this situation.")
      if (!FctProps.isCommutative(rewriteTo)) {
        rulesOfFct.get.rulesIter.foreach(it => todos.enqueueAEq(rewriteTo, it._2))
      } else {
        rulesOfFct.get.rulesIter.foreach(it => todos.enqueueACEq(rewriteTo, ACRewriteRule(it._2.lhs, it._2.rhs)))
      }
    }
    remaining.map(_.reduceConstant(toRewrite, rewriteTo, constRewrites, order, todos, registerRule))
  }

  def normalize(fct: Expr, termlist: List[Expr], constRewrites: ConstRewrites, registerRule: Csimprule => Unit): Expr = {
    // The associativity rule is registered even when no other rule applies.
    fct.is_assocp.foreach(registerRule)
    get(fct).normalize(termlist, constRewrites, registerRule)
  }

  def withNewTrivialRule(fct: Expr, newConst: Expr, args: Args): ARewrites = {
    val newFRewrites = get(fct).withNewTrivialRule(newConst, args)
    ARewrites.update(this, newFRewrites)
  }

  def substituteRepresentatives(substitute: Expr => Expr, todos: CongruenceTodos, order: ConstOrder): ARewrites =
    map(_.substituteRepresentatives(substitute, todos, order))

  def rulesIter: Iterator[(Expr, ARewriteRule)] = byFct.values.iterator.flatMap(_.rulesIter)

  def addEquation(fct: Expr, newRule: ARewriteRule, constRewrites: ConstRewrites, todos: CongruenceTodos,
                  order: ConstOrder, registerRule: Csimprule => Unit): ARewrites = {
    // fct may have been merged into another symbol, and equations are stored under its
    // representative. A commutative representative sends the equation to the AC rewrites instead.
    val normalFct = constRewrites.normalize(fct)
    if (!FctProps.isAssociative(normalFct))
      throw Usererror(s"The associative function ${fct} was reduced to the non-associative ${normalFct}. The ConstOrder should prevent this.")
    if (FctProps.isCommutative(normalFct)) {
      todos.enqueueACEq(fct, ACRewriteRule(newRule.lhs, newRule.rhs))
      return this
    }
    normalFct.is_assocp.foreach(registerRule)
    ARewrites.update(this, get(normalFct).addEquation(newRule, constRewrites, todos, order, registerRule))
  }

  def size: Int = byFct.values.map(_.size).sum
}
