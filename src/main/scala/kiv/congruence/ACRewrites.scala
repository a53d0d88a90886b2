/*
 * Maintains, for each associative-commutative function symbol, a set of ground rewrite rules over
 * sorted monomials, and keeps that set completed as equations arrive from congruence closure.
 * ACRewrites maps each function symbol to an ACRewritesFct and drops a symbol's entry when its set
 * becomes empty. Its methods check associativity and commutativity, then pass the call to the set
 * for that symbol. ACRewritesFct holds ordinary rules plus trivial rules that map one constant to
 * a monomial, and it does normalization, critical-pair generation, interreduction and constant
 * merging. Derived equations it cannot apply in place are pushed onto the shared CongruenceTodos
 * queue, and each rebuilt set passes through create so the invariants get checked.
 */
package kiv.congruence

import kiv.expr.{Ap, Expr}
import kiv.simplifier.Csimprule
import kiv.util.Primitive._
import kiv.util.Usererror
import kiv.congruence.ACRewritesFct.Monomial
import kiv.congruence.ACRewritesFct.AdmissibleOrder
import kiv.congruence.ACRewritesFct.ACRewriteRule

import scala.annotation.elidable
import scala.collection.mutable.ListBuffer

/**
 * An immutable wrapper. The modifying methods return a new ACRewrites built through
 * ACRewrites.update, which removes a symbol whose rule set has become empty.
 */
final case class ACRewrites(private val byFct: Map[Expr, ACRewritesFct]) extends AnyVal {
  /**
   * Querying.
   */
  
  private def get(fct: Expr): ACRewritesFct = byFct.getOrElse(fct, ACRewritesFct.empty(fct))
  /**
   * Applies fn to the rule set of each symbol and folds each result back through update, so sets
   * that become empty are removed. The loop walks the original byFct while the accumulator
   * changes, so fn sees each old set exactly once.
   */
  private def map(fn: ACRewritesFct => ACRewritesFct): ACRewrites = {
    var newACRewrites = this
    byFct.values.foreach { rewrites =>
      val newRewrites = fn(rewrites)
      newACRewrites = ACRewrites.update(newACRewrites, newRewrites)
    }
    newACRewrites
  }
  
  /**
   * Reduction.
   */

  def reduceConstant(toRewrite: Expr, rewriteTo: Expr, constRewrites: ConstRewrites, order: ConstOrder,
                     todos: CongruenceTodos, registerRule: Csimprule => Unit): ACRewrites = {
    // Here toRewrite is looked up as a function symbol. When the merged constant is itself an AC
    // operator, its rule set cannot stay under that key, so the set is taken out before the
    // remaining sets are processed.
    val rulesOfFct = byFct.get(toRewrite)
    val remaining = byFct - toRewrite
    if (rulesOfFct.isDefined) {
      // TODO: Any chance to test this? Maybe by simulating what reduceConstant does. Add some complete random
      // TODO: testing, by generating some order (non-trivially), using that to create CongruenceRewrites and
      // TODO: rewriting some random constants that appear in there. After all the rewriting, check that there are
      // TODO: no occurrences of the rewritten symbol in terms, unless the resulting FunProps are bot.
      CongruenceDevUtils.logCC(s"The unlikely event that the commutative-associative operator $toRewrite is being reduced to $rewriteTo occurred.")
      // Each rule of the vanished operator is replayed as an equation for rewriteTo, so rewriteTo
      // must be associative; otherwise a Usererror is raised.
      if (!FctProps.isAssociative(rewriteTo)) {
        throw Usererror("Reducing an associative function symbol to a non-associative one is not implemented. The ConstOrder should prevent this situation.")
      }
      // If the target is not commutative, each rule goes to the associative-only queue as an
      // ARewriteRule built with a final argument of 0. If the target is commutative, the AC rules
      // are queued unchanged.
      if (!FctProps.isCommutative(rewriteTo)) {
        rulesOfFct.get.rulesIter.foreach(it => todos.enqueueAEq(rewriteTo, ARewritesFct.ARewriteRule(it._2.lhs, it._2.rhs, 0)))
      } else {
        rulesOfFct.get.rulesIter.foreach(it => todos.enqueueACEq(rewriteTo, it._2))
      }
    }
    new ACRewrites(remaining).map(rewrites => rewrites.reduceConstant(toRewrite, rewriteTo, constRewrites, order, todos, registerRule))
  }

  /**
   * Normalization.
   */
  def normalize(fct: Expr, termlist: List[Expr], constRewrites: ConstRewrites, order: ConstOrder,
                registerRule: Csimprule => Unit): Expr = {
    // The associativity and commutativity axioms of fct are reported to registerRule before
    // normalizing, because the flattened, sorted result depends on them.
    fct.is_assocp.foreach(registerRule)
    fct.is_commp.foreach(registerRule)

    // A symbol with no rules gets a fresh empty set, so normalization still removes neutral and
    // absorbing elements and still looks up nothing else.
    get(fct).normalize(fct, termlist, constRewrites, order, registerRule)
  }

  /**
   * Records that newConst stands for fct applied to the monomial. ACRewritesFct.withNewTrivialRule
   * asserts that neither the constant nor the monomial is already mapped.
   */
  def withNewTrivialRule(fct: Expr, newConst: Expr, monomial: Monomial, constRewrites: ConstRewrites,
                         order: ConstOrder): ACRewrites = {
    val newFRewrites = get(fct).withNewTrivialRule(newConst, monomial, constRewrites, order)
    ACRewrites.update(this, newFRewrites)
  }

  def substituteRepresentatives(substitute: Expr => Expr, constRewrites: ConstRewrites, todos: CongruenceTodos, order: ConstOrder): ACRewrites =
    map(_.substituteRepresentatives(substitute, constRewrites, todos, order))

  /**
   * Lists the rules of all symbols, each paired with its symbol. Trivial rules appear in the form
   * monomial → constant.
   */
  def rulesIter: Iterator[(Expr, ACRewriteRule)] = byFct.valuesIterator.flatMap(_.rulesIter)

  /**
   * Adding of equations originating form congruence closure.
   */

  def addEquation(fct: Expr, newRule: ACRewriteRule, constRewrites: ConstRewrites, todos: CongruenceTodos,
                  order: ConstOrder, registerRule: Csimprule => Unit): ACRewrites = {
    // We use CongruenceTodos to coordinate the different components of CongruenceClosure recursively.
    val normalFct = constRewrites.normalize(fct)
    // Constant rewriting may have merged the symbol itself with another one, so the rule is filed
    // under the representative normalFct. A representative that is not associative aborts with a
    // Usererror.
    if (!FctProps.isAssociative(normalFct)) {
      throw Usererror(s"The associative function $fct was reduced to the non-associative $normalFct. The ConstOrder " +
      s"should prevent this.")
    } else if (!FctProps.isCommutative(normalFct)) {
      todos.enqueueAEq(fct, ARewritesFct.ARewriteRule(newRule.lhs, newRule.rhs, 0))
      this
    } else {
      // The representative's axioms are registered before the rule is added, because the stored
      // rules are applied modulo associativity and commutativity.
      normalFct.is_assocp.foreach(registerRule)
      normalFct.is_commp.foreach(registerRule)
      ACRewrites.update(this, get(normalFct).addEquation(newRule, constRewrites, todos, order, registerRule))
    }
  }

  /**
   * Counts both ordinary and trivial rules across all symbols.
   */
  def size: Int = byFct.valuesIterator.map(_.size).sum
}
object ACRewrites {
  /**
   * Stores fRewrites under its own symbol, or removes that symbol when the set is empty, so update
   * never leaves an empty set in the map.
   */
  private def update(rewrites: ACRewrites, fRewrites: ACRewritesFct): ACRewrites = {
    var newByFct = rewrites.byFct
    if (fRewrites.isEmpty) newByFct -= fRewrites.fct
    else newByFct += fRewrites.fct -> fRewrites
    ACRewrites(newByFct)
  }

  def empty: ACRewrites = new ACRewrites(Map.empty)
}

// This is an AC function symbol together with its rewrites. The case of non-C-rewrites is handled by
// ARewritesFct. Have a look at the term rewriting book or similar resources to understand the algorithms.
/**
  * Let $=_E$ be an equivalence relation induced by the set E of equations. A relation $>$ is an *E-compatible AC
  *  rewrite ordering*, iff it is a well-founded ordering, for which ${\{(u, v) | u >_E v\}}_E = >$ and $u > v$ implies
  *  $s[u] > s[v]$ for all ground terms $u$, $v$ and $s[]$. In addition, $>$ must be extended to multisets of ground
  *  terms.
  *
  * Let $>$ be an E-compatible AC rewrite ordering and $u$, $v$ be ground terms with $u =_E v$. Then an *AC
  *  reduction* is a rewrite step from $u$ to $v$ induced by $E \cup P$, written $u \to^\rightarrow_{E \cup P} v$,
  *  iff $u \cong w[v\sigma]$ and $v\sigma > u$.
  *
  * Let $>$ be an E-compatible AC rewrite ordering and $E_0$ be a finite set of ground equations. Let $E_{i+1} =
  *  \mathcal{A}ct_>(E_i)$ with $\mathcal{A}ct_>(E_i) = E_i \cup \{ u' \triangleright u \in AC \mid \text{Plus}(u,
  *  w) \rightarrow_{E_i \cup P} \text{Plus}(v, w) \}$. Then *AC completion* produces the following chain: $ E_0
  *  \vdash_{E_0} E_1 \vdash_{E_1} \cdots \vdash_{E_i} E_{i+1} \cdots $ with $E_\infty = \bigcup_{i \ge 0} E_i$. The
  *  process is fair, if $CP(E_\infty)$ is contained in $E_\infty$.
  */
object ACRewritesFct {
  // A Monomial is a sorted list of non-AC functions (constants, free functions). We denote the set of monomials for
  // the ordering > by Mon(>).
  type Monomial = List[Expr]

  /**
   * Appends the printed symbol and then the monomial to builder and returns the same builder. This
   * lets pp print both sides of a rule into one builder.
   */
  def ppf(fct: Expr, monomial: Monomial, builder: StringBuilder = new StringBuilder): StringBuilder = {
    import kiv.printer.Prettyprint.xpp
    builder ++= xpp(fct)
    CongruenceDevUtils.pp(monomial, builder)
  }
  
  // The order <-> on K(P).
  case class AdmissibleOrder(constOrder: ConstOrder) extends Ordering[Monomial] {
    /**
     * Longer monomials are always greater; monomials of equal length are compared by their
     * multiset differences. Example with a > b: x = [a, c] and y = [b, c] give x∖y = {a} and y∖x =
     * {b}, so the result is compare(a, b) > 0.
     */
    override def compare(x: Monomial, y: Monomial): Int = {
      val lenC = lengthCompare(x, y)
      if (lenC != 0) return lenC // Degree-lexicographic order.

      // Equal lengths plus an empty difference mean the two multisets are equal, which gives 0.
      // Otherwise both differences are non-empty, so the max calls below cannot meet an empty
      // iterator.
      val xNotY = ListMultiset.differenceIter(x, y, constOrder)
      if (xNotY.isEmpty) return 0

      val maxXNotY = xNotY.max(constOrder)
      val maxYNotX = ListMultiset.differenceIter(y, x, constOrder).max(constOrder)
      constOrder.compare(maxXNotY, maxYNotX)
    }
  }

  // A rewrite rule where lhs, rhs are sorted lists, by a given order on their elements.
  case class ACRewriteRule(lhs: Monomial, rhs: Monomial) {
    /**
     * Prints both sides, each prefixed by the symbol, into one shared builder.
     */
    def pp(fct: Expr): String = {
      import ACRewritesFct.ppf
      val builder = ppf(fct, lhs)
      builder ++= " → "
      ppf(fct, rhs, builder)
      builder.result()
    }

    // A version without the fct.
    override def toString(): String = {
      val builder = CongruenceDevUtils.pp(lhs)
      builder ++= " → "
      CongruenceDevUtils.pp(rhs, builder)
      builder.result()
    }

    /**
     * Tests membership with the multiset order, on either side of the rule.
     */
    def contains(e: Expr, order: ConstOrder): Boolean = ListMultiset.contains(lhs, e, order) || ListMultiset.contains(rhs, e, order)
  }

  object ACRewriteRule {
    // Orients the equation so that the greater monomial becomes the lhs.
    def orientedFrom(monomial1: Monomial, monomial2: Monomial, order: AdmissibleOrder): ACRewriteRule = {
      // With gteq, a tie keeps monomial1 as the lhs. Equal monomials still yield a rule, so
      // callers compare the two sides themselves when they need to drop identities.
      if (order.gteq(monomial1, monomial2)) {
        ACRewriteRule(monomial1, monomial2)
      } else {
        ACRewriteRule(monomial2, monomial1)
      }
    }

    /**
     * Checks the two interreduction conditions. No other rule's lhs may be contained in a rule's
     * lhs, and no rule's lhs, its own included, may be contained in a rhs. The first violation is
     * printed to standard error and yields false. The check is quadratic in the number of rules.
     */
    def isRuleSetInterreduced(fct: Expr, ruleset: List[ACRewriteRule], order: ConstOrder): Boolean = {
      for ((rule, index) <- ruleset.iterator.zipWithIndex) {
        for ((otherRule, otherIndex) <- ruleset.iterator.zipWithIndex) {
          // The index test skips the self-match, since every lhs contains itself.
          if (ListMultiset.isSubset(otherRule.lhs, rule.lhs, order) && otherIndex != index) {
            System.err.println(s"LHS of rule#$index '${rule.pp(fct)}' may be reduced by rule#$otherIndex '${otherRule.pp(fct)}'!")
            return false
          }
          // This test has no index check: a rule whose rhs contains its own lhs could be applied
          // again to its own result.
          if (ListMultiset.isSubset(otherRule.lhs, rule.rhs, order)) {
            System.err.println(s"RHS of rule#$index '${rule.pp(fct)}' may be reduced by rule#$otherIndex '${otherRule.pp(fct)}'!")
            return false
          }
        }
      }
      true
    }
  }

  def empty(fct: Expr): ACRewritesFct = ACRewritesFct(fct, Nil, BiMap.empty)
  
  /**
   * Implement rewrite as an optimized version of the definition.
   */
  private def rewrite(monomial: Monomial, rule: ACRewriteRule, constOrder: ConstOrder): Monomial = {
    // Removes one occurrence of lhs from monomial and merges rhs back in order. Example: monomial
    // [a, a, b] with rule [a, b] → [c] leaves [a] after the difference and [a, c] after the merge,
    // if a precedes c in the order.
    CongruenceDevUtils.assertCC(ListMultiset.isSubset(rule.lhs, monomial, constOrder))
    ListMultiset.unionIter(ListMultiset.differenceIter(monomial, rule.lhs, constOrder), rule.rhs.iterator.buffered, constOrder).toList
  }

  /**
   * The neutral and absorbing elements are normalized by the constant rewrites first, because
   * monomials only hold normalized constants.
   */
  def isCandidateForTrivialRule(fct: Expr, lhs: Monomial, rhs: Monomial, constRewrites: ConstRewrites,
                                order: ConstOrder): Boolean = {
    // Define the normalized versions of id, abs for convenience. Note that normalization immediately kills these
    // constants in the monomials. Hence, as a result of normalization, rules of the form a=id can not exist. Redefining
    // rewritings for the fcts, though, will change that.
    val normalizedId = FctProps.neutralElt(fct).map(constRewrites.normalize)
    val normalizedAbs = FctProps.absorbingElt(fct).map(constRewrites.normalize)

    isCandidateForTrivialRule(lhs, rhs, normalizedId, normalizedAbs, order)
  }

  /**
   * A rule fits the form c = fct(lhs) when its rhs is exactly one constant that is neither the
   * neutral nor the absorbing element and does not occur in lhs. Example: [a, b] → [c] qualifies;
   * [a, b] → [a] does not, because a occurs in the lhs.
   */
  def isCandidateForTrivialRule(lhs: Monomial, rhs: Monomial, normalizedId: Option[Expr], normalizedAbs: Option[Expr],
                        order: ConstOrder): Boolean = {
    if (!lengthEq(rhs, 1)) return false
    val rhsE = rhs.head
    (!normalizedId.contains(rhsE) && !normalizedAbs.contains(rhsE)
      && !ListMultiset.contains(lhs, rhsE, order))
  }

  /**
    * Creation.
    */

  @inline
  def create(fct: Expr, rules: List[ACRewriteRule], trivialRules: BiMap[Expr, Monomial], order: ConstOrder): ACRewritesFct = {
    // The rule sets built by the algorithms below pass through here so that checkInvariants runs
    // on them. That method is marked elidable, so its checks disappear when elision removes it.
    val res = ACRewritesFct(fct, rules, trivialRules)
    res.checkInvariants(order)
    res
  }
}

/**
 * rules holds oriented rules lhs → rhs. trivialRules maps a constant c to the monomial m it
 * abbreviates: normalization reads the pair as m → c, and expansion reads it as c → m. The BiMap
 * gives lookup in both directions, one monomial per constant and one constant per monomial. The
 * constructor is private, so new sets come from create, empty or copy.
 */
case class ACRewritesFct private (fct: Expr, private val rules: List[ACRewriteRule], private val trivialRules: BiMap[Expr, Monomial]) {
  @inline @elidable(2000) def checkInvariants(order: ConstOrder): Unit = {
    CongruenceDevUtils.assertCC(ACRewriteRule.isRuleSetInterreduced(this.fct, this.rules, order), "ACRewrites.rules is not interreduced!")

    // Trivial monomials must be irreducible by the rules. Otherwise normalizing an expanded
    // constant would give a monomial other than the stored one, and byRight lookups would miss.
    CongruenceDevUtils.assertCC(this.trivialRules.forall{case (const, monomial) =>
      this.rules.forall(rule => !ListMultiset.isSubset(rule.lhs, monomial, order))
    }, "ACRewrites.trivialRules is not reduced!")

    // This avoids repeated constant normalization while matching
    CongruenceDevUtils.assertCC({
      rules.iterator.zipWithIndex.forall{case (rule, index) =>
        rule.lhs.iterator.++(rule.rhs.iterator).find(l => trivialRules.containsLeft(l)) match {
          case Some(constant) =>
            System.err.println(s"The rule#$index '${rule.pp(fct)}' contains the trivial constant '$constant'!")
            false
          case _ => true
        }
      }
      true
    }, "ACRewrites.rules contain a trivial constant!")

    // This avoids repeated constant normalization while matching
    CongruenceDevUtils.assertCC({trivialRules.forall{case (expr, monomial) =>
      monomial.find(l => trivialRules.containsLeft(l)) match {
        case Some(trivConst) => System.err.println(s"The RHS of the trivial rule '${ACRewritesFct.ppf(fct, expr :: Nil)} -> ${ACRewritesFct.ppf(fct, monomial)}' contains the trivial constant '$trivConst'!")
          false
        case None => true
      }
    }}, "ACRewrites.trivialRules contain a trivial constant!")
  }

  /**
   * Adding roots to the todo-rules.
   */

  def addEquation(rule: ACRewriteRule, constRewrites: ConstRewrites, todos: CongruenceTodos,
                  order0: ConstOrder, registerRule: Csimprule => Unit): ACRewritesFct = {
    // The order is passed through ConstOrder.noAps. The AdmissibleOrder built from it orients
    // every rule this method creates or queues.
    val order = ConstOrder.noAps(order0)
    val admOrder = AdmissibleOrder(order)
    val eq = rule
    // Define the normalized versions of id, abs for convenience
    val normalizedAbs = FctProps.absorbingElt(fct).map(constRewrites.normalize)
    val normalizedId = FctProps.neutralElt(fct).map(constRewrites.normalize)
    val cancellative = FctProps.isCancellative(fct)
    // The equation is first normalized with the current rules and constants. An equation that
    // becomes an identity is dropped, and this set is returned unchanged.
    normalizeRule(eq, constRewrites, order, registerRule) match {
      case None =>
        CongruenceDevUtils.logCC("AC: Dropping " + eq.pp(fct))
        this
      case Some(rule1) =>
        if (lengthLte(rule1.lhs, 1)) {
          // A single constant on the lhs yields a constant equality.
          CongruenceDevUtils.assertCC(rule1.lhs.length == 1)
          CongruenceDevUtils.assertCC(rule1.rhs.length <= 1, s"newRule '${rule1.pp(fct)}' does not adhere to degree-lexicographic order!")
          val cLhs = rule1.lhs.head
          val cRhs = if (rule1.rhs.isEmpty) normalizedId.get else rule1.rhs.head
          CongruenceDevUtils.logCC(s"AC: Found const equality: ${kiv.printer.Prettyprint.xpp(cLhs)}=${kiv.printer.Prettyprint.xpp(cRhs)} from " +
            eq.pp(fct))
          todos.enqueueConstEq(cLhs, cRhs)
          this
        } else if (lengthEq(rule1.rhs, 0) && FctProps.isConOrDis(fct)) {
          CongruenceDevUtils.logCC(s"AC: Found multiple const equalities: ${ACRewritesFct.ppf(fct, rule1.lhs)} = ${kiv.printer.Prettyprint.xpp(normalizedId.get)}")
          for (x <- rule1.lhs) {
            todos.enqueueConstEq(x, normalizedId.get)
          }
          this
        } else {
          // With a single constant on the right, the lhs may already be known. If a trivial rule
          // maps the same monomial to another constant, the two constants are equal, and nothing
          // else is stored.
          if (lengthEq(rule1.rhs, 1)) {
            val rhs = rule1.rhs.head
            CongruenceDevUtils.assertCC(trivialRules.byLeft(rhs).isEmpty)
            val otherConstOpt = trivialRules.byRight(rule1.lhs)
            if (otherConstOpt.isDefined) {
              val otherConst = otherConstOpt.get
              CongruenceDevUtils.logCC(s"AC: Found const equality in trivial rule: ${kiv.printer.Prettyprint.xpp(otherConst)}=${kiv.printer.Prettyprint.xpp(rhs)} from ${eq.pp(fct)}")
              todos.enqueueConstEq(rhs, otherConst)
              return this
            }
            // If the constant does not occur in the lhs and is not the absorbing element, the rule
            // becomes a trivial rule instead of an ordinary one.
            if (!rule1.lhs.contains(rhs) && !normalizedAbs.contains(rhs)) {
              return this.addEquationTrivialRule(rule1, normalizedId, normalizedAbs, order, admOrder, todos)
            }
          }
          CongruenceDevUtils.logCC(s"AC: Adding ${rule1.pp(fct)}" +
            (if (rule1 != eq) s"        from ${eq.pp(fct)}" else ""))

          // Critical pairs are formed only with the old rules, so the new rule is never paired
          // with itself. After that, the old rules and the trivial expansions are rewritten by the
          // new rule.
          this.enqueueCriticalPairs(rule1, order, FctProps.absorbingElt(fct).map(constRewrites.normalize), todos, registerRule)
          val newRules: List[ACRewriteRule] = this.addEquationInterreduceRules(rule1, normalizedId, normalizedAbs, cancellative, order, admOrder, todos)

          val newTrivialRules: BiMap[Expr, Monomial] = this.addEquationInterreduceTrivialRules(rule1, normalizedId, order, todos)

          ACRewritesFct.create(fct, newRules, newTrivialRules, order)
        }
    }
  }

  /**
   * Turns newRule, lhs → c, into the trivial rule c ↦ lhs. Since a trivial constant may not appear
   * in other monomials, every occurrence of c is then replaced by lhs.
   */
  private def addEquationTrivialRule(newRule: ACRewriteRule, normalizedId: Option[Expr], normalizedAbs: Option[Expr], order: ConstOrder,
                                     admOrder: AdmissibleOrder, todos: CongruenceTodos): ACRewritesFct = {
    CongruenceDevUtils.assertCC(ACRewritesFct.isCandidateForTrivialRule(newRule.lhs, newRule.rhs, normalizedId, normalizedAbs, order),
      s"${newRule.pp(this.fct)} is no candidate for trivial rule!")

    val newRhsE = newRule.rhs.head
    val newLhs = newRule.lhs
    CongruenceDevUtils.logCC(s"AC: Adding trivial rule ${ACRewriteRule(List(newRhsE), newLhs).pp(this.fct)}")

    var newTrivialRules = this.trivialRules
    // Interreduction of trivialRules with rhs=c.
    for ((otherConst, otherMonomial) <- this.trivialRules) {
      // Example: new c ↦ [a, b] and existing d ↦ [c, e] give d the monomial [a, b, e]. If some
      // constant f already maps to [a, b, e], then d = f is queued and d's rule is removed.
      if (ListMultiset.contains(otherMonomial, newRhsE, order)) {
        val newOtherMonomial = ListMultiset.replaceEltByMultiset(otherMonomial, newRhsE, newLhs, order)
        val newOtherTrivialConst = newTrivialRules.byRight(newOtherMonomial)
        if (newOtherTrivialConst.isDefined) {
          todos.enqueueConstEq(otherConst, newOtherTrivialConst.get)
          newTrivialRules = newTrivialRules.removedLeft(otherConst)
        } else {
          newTrivialRules += otherConst -> newOtherMonomial
        }
      }
    }
    val newTrivialRule = newRhsE -> newLhs
    newTrivialRules += newTrivialRule

    // Interreduction of rules with c in lhs or rhs.
    val newRules: List[ACRewriteRule] = sFilterMap(this.rules) { oldRule =>
      if (ListMultiset.contains(oldRule.lhs, newRhsE, order)) {
        val newOldRuleLhs = ListMultiset.replaceEltByMultiset(oldRule.lhs, newRhsE, newLhs, order)
        val newOldRuleRhs = ListMultiset.replaceEltByMultiset(oldRule.rhs, newRhsE, newLhs, order)

        val newOldRule = ACRewriteRule.orientedFrom(newOldRuleLhs, newOldRuleRhs, admOrder)
        todos.enqueueACEq(this.fct, newOldRule)
        None
      } else if (ListMultiset.contains(oldRule.rhs, newRhsE, order)) {
        val newOldRuleRhs = ListMultiset.replaceEltByMultiset(oldRule.rhs, newRhsE, newLhs, order)

        val newOldRule = ACRewriteRule.orientedFrom(oldRule.lhs, newOldRuleRhs, admOrder)
        todos.enqueueACEq(this.fct, newOldRule)
        None
      } else {
        Some(oldRule)
      }
    }
    ACRewritesFct.create(this.fct, newRules, newTrivialRules, order)
  }

  private def addEquationInterreduceRules(newRule: ACRewriteRule, normalizedId: Option[Expr], normalizedAbs: Option[Expr],
                                  cancellative: Boolean, order: ConstOrder, admOrder: AdmissibleOrder, todos: CongruenceTodos): List[ACRewriteRule] = {
    // The new rule goes first, and each old rule is tested against its lhs. Example: new [a, b] →
    // [c] and old [a, b, d] → [e] give [c, d] and [e]. These are queued as a fresh equation and
    // the old rule is dropped.
    newRule :: sFilterMap(this.rules){ oldRule =>
      if (ListMultiset.isSubset(newRule.lhs, oldRule.lhs, order)) {
        val ruleLhs = ListMultiset.replaceMultisetByMultiset(oldRule.lhs, newRule.lhs, newRule.rhs, order)
        val ruleRhs = ListMultiset.replaceMultisetByMultiset(oldRule.rhs, newRule.lhs, newRule.rhs, order)
        // When both sides rewrite to the same monomial, the new rule implies the old rule, which
        // then disappears.
        if (ruleLhs != ruleRhs) {
          val rewrittenRule = ACRewriteRule.orientedFrom(ruleLhs, ruleRhs, admOrder)
          CongruenceDevUtils.logCC(s"AC: LHS interreduced; ${oldRule.pp(this.fct)}  to  ${rewrittenRule.pp(this.fct)}")
          todos.enqueueACEq(this.fct, rewrittenRule)
          None
        } else {
          CongruenceDevUtils.logCC(s"AC: LHS interreduced; dropping: ${oldRule.pp(this.fct)}")
          CongruenceDevUtils.assertCC(oldRule != newRule)
          None
        }
      } else if (ListMultiset.isSubset(newRule.lhs, oldRule.rhs, order)) {
        // When only the rhs is reducible, it is rewritten exhaustively. The existing rules come
        // from interreduceRhs, and the new rule, which is not yet in rules, comes from the
        // postApply step.
        val newRhs = this.interreduceRhs(ListMultiset.replaceMultisetByMultiset(oldRule.rhs, newRule.lhs, newRule.rhs, order), order,
          ListMultiset.replaceMultisetByMultiset(_: Monomial, newRule.lhs, newRule.rhs, order))
        // An rhs that now equals the lhs makes the old rule an identity, so it is dropped.
        if (oldRule.lhs == newRhs) {
          CongruenceDevUtils.logCC(s"AC: RHS interreduced; dropping ${oldRule.pp(this.fct)}")
          None
        } else if (ACRewritesFct.isCandidateForTrivialRule(oldRule.lhs, newRhs, normalizedId, normalizedAbs, order)) {
          val rewrittenRule = ACRewriteRule.orientedFrom(oldRule.lhs, newRhs, admOrder)
          CongruenceDevUtils.logCC(s"AC: RHS interreduced; candidate for trivial rule: ${oldRule.pp(this.fct)}  to  ${rewrittenRule.pp(this.fct)}")
          todos.enqueueACEq(this.fct, rewrittenRule)
          None
        } else if (newRhs.isEmpty && FctProps.isConOrDis(this.fct)) {
          CongruenceDevUtils.logCC(s"AC: RHS interreduced; found multiple const equalities: ${oldRule.lhs} = ${normalizedId.get}")
          for (x <- oldRule.lhs) {
            todos.enqueueConstEq(x, normalizedId.get)
          }
          None
        } else if (cancellative && ListMultiset.intersectionIter(oldRule.lhs, newRhs, order).nonEmpty) {
          val rewrittenRule = ACRewriteRule.orientedFrom(oldRule.lhs, newRhs, admOrder)
          CongruenceDevUtils.logCC(s"AC: RHS interreduced; may cancel on both sides: ${oldRule.lhs} = $newRhs")
          // The rule is re-enqueued, so cancellation happens when it is normalized again.
          todos.enqueueACEq(this.fct, rewrittenRule)
          None
        } else {
          CongruenceDevUtils.logCC(s"AC: RHS interreduced: ${oldRule.pp(this.fct)} to ${ACRewritesFct.ppf(this.fct, newRhs)}")
          // Otherwise the old rule stays with its lhs unchanged and its rhs reduced.
          Some(ACRewriteRule(oldRule.lhs, newRhs))
        }
      } else {
        Some(oldRule)
      }
    }
  }

  private def addEquationInterreduceTrivialRules(newRule: ACRewriteRule, normalizedId: Option[Expr], order: ConstOrder,
                                         todos: CongruenceTodos): BiMap[Expr, Monomial] = {
    // TODO: Gather references in the rules to some constant; this contains the normalizedId, the Fcts. It may be
    // TODO: possible to merge this with reference counts for the congruence ccDag.
    // TODO: Use this list to be able to avoid single examinations of every conclusion.
    var newTrivialRules = this.trivialRules
    // Each trivial expansion that contains the new lhs is rewritten to normal form. Example: c ↦
    // [a, b, d] with the new rule [a, b] → [e] gives c ↦ [d, e], unless another constant already
    // owns that monomial.
    for ((const, expansion) <- this.trivialRules) {
      if (ListMultiset.isSubset(newRule.lhs, expansion, order)) {
        val newExpansion1 = ListMultiset.replaceMultisetByMultiset(expansion, newRule.lhs, newRule.rhs, order)
        val newExpansion = interreduceRhs(newExpansion1, order, it => {
          ListMultiset.replaceMultisetByMultiset(it, newRule.lhs, newRule.rhs, order)
        })
        // A result of length zero or one means c equals the neutral element or a single constant.
        // normalizedId.get expects a neutral element whenever the expansion becomes empty.
        if (lengthLte(newExpansion, 1)) {
          CongruenceDevUtils.logCC(s"AC: Found const equality $const = $newExpansion")
          todos.enqueueConstEq(const, if (newExpansion.isEmpty) normalizedId.get else newExpansion.head)
          newTrivialRules = newTrivialRules.removedLeft(const)
        } else {
          // Two constants with the same expansion must be equal, and only one of them can stay in
          // the BiMap.
          val newExpansionConst = newTrivialRules.byRight(newExpansion)
          if (newExpansionConst.nonEmpty) {
            CongruenceDevUtils.logCC(s"AC: Found const equality $const = ${newExpansionConst.get}")
            todos.enqueueConstEq(const, newExpansionConst.get)
            newTrivialRules = newTrivialRules.removedLeft(const)
          } else {
            val newOldRule = const -> newExpansion
            newTrivialRules += newOldRule
          }
        }
      }
    }
    newTrivialRules
  }

  // Enqueues the critical pairs of the new rule with every existing rule whose lhs overlaps with it.
  private def enqueueCriticalPairs(newRule: ACRewriteRule, constOrder: ConstOrder, normalizedAbs: Option[Expr],
                                   todos: CongruenceTodos, registerRule: Csimprule => Unit): Unit = {
    // Builds at most one critical pair per old rule, using the overlap of the two left-hand sides.
    val lhsA = newRule.lhs
    val rhsA = newRule.rhs
    // Checks whether the new rule rewrites to exactly the absorbing element.
    val rhsAIsAbsorber = lengthEq(rhsA, 1) && normalizedAbs.contains(rhsA.head)
    for (oldRule <- this.rules) {
      val lhsB = oldRule.lhs
      val rhsB = oldRule.rhs
      val bothSidesAreAbsorber = rhsAIsAbsorber && lengthEq(rhsB, 1) && normalizedAbs.contains(rhsB.head)
      // When both rules rewrite to the absorbing element, their critical pair would be absorber =
      // absorber, so only the absorption axiom is registered.
      if (bothSidesAreAbsorber) {
        // There's already a rewrite rule to collapse such a critical pair. However, we want to apply the absorption
        // axiom to finish the completion for all terms that were introduced by augmentation.
        this.fct.rawop.has_abs.foreach(kv => registerRule(kv._2))
      } else {
        val intersectionLhs = ListMultiset.intersectionIter(lhsA, lhsB, constOrder)
        if (!intersectionLhs.isEmpty) {
          // The superposition is the merge of both left-hand sides minus their common part. Two
          // identical iterators are built because each iterator can be consumed only once.
          val superposIter1 = ListMultiset.differenceIter(ListMultiset.unionIter(lhsA, lhsB, constOrder), intersectionLhs, constOrder)
          val superposIter2 = ListMultiset.differenceIter(ListMultiset.unionIter(lhsA, lhsB, constOrder),
            ListMultiset.intersectionIter(lhsA, lhsB, constOrder), constOrder)

          // Example: lhsA [a, b] → [x] and lhsB [b, c] → [y] give the superposition [a, b, c].
          // critA is then [c] merged with [x], and critB is [a] merged with [y].
          val critA = ListMultiset.unionIter(ListMultiset.differenceIter(superposIter1, lhsA.iterator.buffered, constOrder), rhsA.iterator.buffered, constOrder).toList
          val critB = ListMultiset.unionIter(ListMultiset.differenceIter(superposIter2, lhsB.iterator.buffered, constOrder), rhsB.iterator.buffered, constOrder).toList
          // The pair's constants already come from normalized rules, so it is reduced by the rules
          // only. It is discarded if it becomes an identity.
          normalizeRuleWithNormalizedConstants(ACRewriteRule(critA, critB), constOrder, registerRule) match {
            case None => // Newly created trivial critical pair.
            case Some(critPair) =>
              CongruenceDevUtils.logCC(s"New critical pair: ${critPair.pp(this.fct)}")
              todos.enqueueACEq(this.fct, critPair)
          }
        }
      }
    }
  }

  /**
    * Rewriting.
    */

  // Collects the rules obtained by evaluating pairs of numerals with the optional numeral function of fct.
  def optnumRules(fct: Expr, monomial: Monomial, order: ConstOrder): List[ACRewriteRule] = {
    // Repeatedly takes the first two numerals in the monomial and passes them to the symbol's
    // optional numeral function. When the function returns a non-null value, the pair is rewritten
    // to that value and the rule is recorded. The rules are collected newest first, and the
    // rewritten monomial is discarded. The parameter fct shadows the field.
    var found = List[ACRewriteRule]()

    def rec(monomial: Monomial): Monomial = {
      // Without an operator that has a numeral function, the monomial is returned untouched and no
      // rules are found.
      if (fct.opp && fct.rawop.optnumfun.isDefined) {
        val pair = monomial.iterator.filter(_.numeralp).take(2).toList
        if (pair.length == 2) {
          val res = fct.rawop.optnumfun.get.apply(pair)
          if (res != null) {
            val rule = ACRewriteRule(pair, res :: Nil)
            found ::= rule
            return rec(ACRewritesFct.rewrite(monomial, rule, order))
          }
        }
      }
      monomial
    }

    rec(monomial)
    found
  }

  /**
   * Builds the normal monomial, then returns the first of these that applies: the constant a
   * trivial rule assigns to it, the normalized neutral element for an empty monomial, the single
   * element, or fct applied to the monomial. Example: with c ↦ [a, b] and arguments normalizing to
   * [a, b], the result is c.
   */
  def normalize(fct: Expr, termlist: List[Expr], constRewrites: ConstRewrites, order: ConstOrder,
                registerRule: Csimprule => Unit): Expr = {
    val normalizedMonomial = termlistOfNormalizedArgsToNormalizedMonomial(termlist, constRewrites, order, registerRule)
    val constOpt = trivialRules.byRight(normalizedMonomial)

    constOpt.getOrElse {
      if (normalizedMonomial.isEmpty) {
        // The get here fails when a symbol without a neutral element produces an empty monomial.
        constRewrites.normalize(FctProps.neutralElt(fct).get)
      } else if (lengthEq(normalizedMonomial, 1)) {
        normalizedMonomial.head
      } else {
        Ap(fct, normalizedMonomial)
      }
    }
  }

  // TODO: check correctness of the code under the assumption that Csimprules that claim stability under polysubst are stable under polysubst
  private def termlistOfNormalizedArgsToNormalizedMonomial(termlist: List[Expr], constRewrites: ConstRewrites, order: ConstOrder, registerRule: Csimprule => Unit): Monomial = {
    val idNormalized = FctProps.neutralElt(fct).map(constRewrites.normalize)
    val absNormalized = FctProps.absorbingElt(fct).map(constRewrites.normalize)

    // If the neutral and absorbing elements normalize to the same constant, every product equals
    // it, so every argument vanishes into the empty monomial.
    if (absNormalized.isDefined && idNormalized.isDefined && absNormalized.get == idNormalized.get) {
      fct.has_idp.foreach(kv => registerRule(kv._2))
      fct.rawop.has_abs.foreach(kv => registerRule(kv._2))
      return List()
    }

    // Neutral elements are filtered out. The identity axiom is registered only when something was
    // removed, which the reference comparison detects.
    val termlist0 = if (idNormalized.isDefined) {
      val res = sfilterNot(termlist)(_ == idNormalized.get)
      // sfilterNot returns the original list if nothing was removed.
      if (!(res eq termlist)) {
        fct.has_idp.foreach(kv => registerRule(kv._2))
      }
      res
    } else termlist

    // An absorbing argument decides the result before any expansion. The absorption axiom is
    // registered only when other arguments were present to absorb.
    if (absNormalized.isDefined && termlist0.contains(absNormalized.get)) {
      if (lengthNeq(termlist0, 1)) {
        fct.rawop.has_abs.foreach(kv => registerRule(kv._2))
      }
      return List(absNormalized.get)
    }

    // Trivial constants are expanded first so that rules can match across them, and then the rules
    // are applied exhaustively. Rewriting can introduce the absorbing element again, which is why
    // the check repeats.
    val monomial = applyRules(expandTrivialRules(termlist0, order), order)
    if (absNormalized.isDefined && monomial.contains(absNormalized.get)) {
      if (lengthNeq(monomial, 1)) {
        fct.rawop.has_abs.foreach(kv => registerRule(kv._2))
      }
      return List(absNormalized.get)
    }
    monomial
  }

  /**
   * Normalizes each raw argument by the constant rewrites before the monomial is built.
   */
  private def termlistToNormalizedMonomial(termlist: List[Expr], constRewrites: ConstRewrites, order: ConstOrder, registerRule: Csimprule => Unit): Monomial = {
    val termlist0 = termlist.map(constRewrites.normalize)
    termlistOfNormalizedArgsToNormalizedMonomial(termlist0, constRewrites, order, registerRule)
  }

  /*
   * Expand constants that can be reduced using the ACRewrites (without the constants themselves; termlist must be
   * const-normalized).
   * c -> [+](..c..), in KIV-speak.
   */

  private def expandTrivialRules(termlist: Monomial, order: ConstOrder): Monomial = {
    // A single element is replaced by its stored expansion, which is kept sorted. With several
    // elements, the spliced expansions must be sorted again by the order.
    if (termlist.isEmpty) return termlist

    if (lengthEq(termlist, 1)) return trivialRules.byLeft(termlist.head).getOrElse(termlist)

    val newList = ListBuffer.empty[Expr]
    for (expr <- termlist) {
      trivialRules.byLeft(expr) match {
        case None => newList += expr
        case Some(expanded) => newList ++= expanded
      }
    }
    newList.toList.sorted(order)
  }

  // Removing all common factors. If the argument is cancellative, but has no neutral element, just leave the smallest
  // factor by decrementing the number of common factors to remove, iff the cancellation would result in the empty
  // monomial.
  private def cancel(lhs: Monomial, rhs: Monomial, hasNeutralElt: Boolean, order: ConstOrder,
                     registerRule: Csimprule => Unit): (Monomial, Monomial) = {
    // Example: lhs [a, b] and rhs [a, c] share [a] and become [b] and [c]. Without a neutral
    // element, lhs [a] and rhs [a, b] would leave one side empty, so the smallest common factor is
    // kept and nothing is cancelled.
    var intersection = ListMultiset.intersectionIter(lhs, rhs, order).toList
    val intersectionLength = intersection.length
    if (!hasNeutralElt && intersectionLength > 0 && (lengthEq(lhs, intersectionLength) || lengthEq(rhs, intersectionLength))) {
      CongruenceDevUtils.logCC("AC: Cancellative, but has no neutral element. Cancelling partially.")
      intersection = intersection.tail
    }
    if (!intersection.isEmpty) {
      // The cancellation axiom is registered only when a factor was actually removed.
      fct.rawop.is_cancellative.foreach(registerRule)
      (ListMultiset.differenceIter(lhs, intersection, order).toList,
        ListMultiset.differenceIter(rhs, intersection, order).toList)
    } else (lhs, rhs)
  }

  /**
   * Normalizes both sides from raw arguments, cancels common factors for cancellative symbols and
   * orients the result. None means the equation has become an identity.
   */
  private def normalizeRule(rule: ACRewriteRule, constRewrites: ConstRewrites, order: ConstOrder, registerRule: Csimprule => Unit): Option[ACRewriteRule] = {
    var normLhs = termlistToNormalizedMonomial(rule.lhs, constRewrites, order, registerRule)
    var normRhs = termlistToNormalizedMonomial(rule.rhs, constRewrites, order, registerRule)
    if (FctProps.isCancellative(fct)) {
      // Remove common factors. (neutral element was already removed in normalization)
      val res = cancel(normLhs, normRhs, FctProps.neutralElt(fct).isDefined, order, registerRule)
      normLhs = res._1
      normRhs = res._2
    }
    // Check whether this equation is trivial by now.
    if (normLhs == normRhs) None else Some(ACRewriteRule.orientedFrom(normLhs, normRhs, AdmissibleOrder(order)))
  }

  /**
   * Works like normalizeRule for monomials whose constants are already normalized. Only the rules
   * are applied; constant rewriting and trivial expansion are skipped.
   */
  private def normalizeRuleWithNormalizedConstants(rule: ACRewriteRule, order: ConstOrder, registerRule: Csimprule => Unit): Option[ACRewriteRule] = {
    var normLhs = applyRules(rule.lhs, order)
    var normRhs = applyRules(rule.rhs, order)
    if (FctProps.isCancellative(fct)) {
      // Remove common factors. (neutral element was already removed in normalization)
      val res = cancel(normLhs, normRhs, FctProps.neutralElt(fct).isDefined, order, registerRule)
      normLhs = res._1
      normRhs = res._2
    }
    // Check whether this equation is trivial by now.
    if (normLhs == normRhs) None else Some(ACRewriteRule.orientedFrom(normLhs, normRhs, AdmissibleOrder(order)))
  }

  /*
   * Interreduction of rhs: apply the rewrite rules exhaustively, calling postApply after each rewrite step.
   */
  private def interreduceRhs(monomial: Monomial, constOrder: ConstOrder, postApply: Monomial => Monomial): Monomial = {
    // Rewrites with the first rule whose lhs is a sub-multiset, then lets postApply apply the rule
    // being added, which is not yet in rules. This repeats until no rule matches.
    rules.find { oldRule =>
      ListMultiset.isSubset(oldRule.lhs, monomial, constOrder)
    } match {
      case Some(oldRule) =>
        val newRhs = ListMultiset.replaceMultisetByMultiset(monomial, oldRule.lhs, oldRule.rhs, constOrder)
        interreduceRhs(postApply(newRhs), constOrder, postApply)
      case None => monomial
    }
  }

  // Should already be sorted the least to greatest.
  private def applyRules(monomial: Monomial, constOrder: ConstOrder): Monomial = {
    // Takes the first matching rule in list order and repeats until no lhs is a sub-multiset,
    // which yields the normal form under the stored rules.
    this.rules.find { oldRule =>
      ListMultiset.isSubset(oldRule.lhs, monomial, constOrder)
    } match {
      case Some(oldRule) =>
        val rewrittenMonomial = ACRewritesFct.rewrite(monomial, oldRule, constOrder)
        applyRules(rewrittenMonomial, constOrder)
      case None => monomial
    }
  }

  /**
   * A consistency check used only inside assertions. It returns false and prints the offending
   * rule on the first violation.
   */
  private def allConstantsReduced(constRewrites: ConstRewrites): Boolean = {

    // Each element of each rule, trivial rules included through rulesIter, must be a fixpoint of
    // constant normalization.
    for ((fct, rule) <- rulesIter) {
      val witness: Option[Expr] = {
        val lhsWitness = rule.lhs.find(it => it != constRewrites.normalize(it))
        if (lhsWitness.isEmpty) rule.rhs.find(it => it != constRewrites.normalize(it))
        else lhsWitness
      }
      if (witness.isDefined) {
        System.err.println(s"Found non-reduced constant ${witness.get} (normalizes to ${constRewrites.normalize(witness.get)}) in rule ${rule.pp(fct)}")
        return false
      }
    }

    // A monomial with more than one element may not contain the absorbing element, because
    // absorption would collapse it.
    for ((fct, rule) <- rulesIter) {
      val normalAbs = FctProps.absorbingElt(fct).map(constRewrites.normalize)
      if (normalAbs.isDefined) {
        if (rule.rhs.contains(normalAbs.get) && rule.rhs.length > 1
          || rule.lhs.contains(normalAbs.get) && rule.lhs.length > 1) {
          System.err.println(s"Found non-absorbed rule ${rule.pp(fct)}")
          return false
        }
      }
    }

    // Neither side of a trivial rule may mention the neutral element, since normalization removes
    // it from monomials.
    val normalId = FctProps.neutralElt(fct).map(constRewrites.normalize)
    for ((expr, rhs) <- trivialRules) {
      if (normalId.isDefined && (expr == normalId.get || rhs.contains(normalId.get))) {
        System.err.println(s"Found neutral element in trivial rule $expr = ${
          ACRewritesFct.ppf(fct, rhs)
        }")
        return false
      }
    }
    true
  }

  /**
   * Merge.
   */

  def reduceConstant(toRewrite: Expr, rewriteTo: Expr, constRewrites: ConstRewrites, order: ConstOrder,
                     todos: CongruenceTodos, registerRule: Csimprule => Unit): ACRewritesFct = {
    val admOrder = AdmissibleOrder(order)

    // Define the normalized versions of id, abs for convenience
    val normalizedId = FctProps.neutralElt(fct).map(constRewrites.normalize)
    val normalizedAbsorber = FctProps.absorbingElt(fct).map(constRewrites.normalize)
    val cancellative = FctProps.isCancellative(fct)

    // Collapses a monomial of at least two elements that contains the absorbing element to that element.
    def absorbExpanded(monomial: Monomial): Monomial = {
      // Example: with absorber z, [a, z] becomes [z] and the absorption axiom is registered, while
      // [z] alone stays unchanged.
      if (normalizedAbsorber.isDefined && ListMultiset.contains(monomial, normalizedAbsorber.get, order) && lengthGte(monomial, 2)) {
        fct.rawop.has_abs.foreach(kv => registerRule(kv._2))
        List(normalizedAbsorber.get)
      } else {
        monomial
      }
    }

    // Equal neutral and absorbing elements make every product equal, so all rules are discarded.
    if (normalizedId.isDefined && normalizedAbsorber.isDefined && normalizedId.get == normalizedAbsorber.get) {
      fct.rawop.has_idp.foreach(kv => registerRule(kv._2))
      fct.rawop.has_abs.foreach(kv => registerRule(kv._2))
      // The congruence closure became the total, trivial congruence.
      ACRewritesFct.create(fct, Nil, BiMap.empty, order)
    } else {

      val toRewriteExpansion = this.trivialRules.byLeft(toRewrite)
      val rewriteToExpansion = this.trivialRules.byLeft(rewriteTo)

      // Both constants abbreviate monomials. toRewrite's rule is dropped and the two expansions
      // are equated, while rewriteTo keeps its own rule.
      if (toRewriteExpansion.isDefined && rewriteToExpansion.isDefined) {
        val nTrivialRules = this.trivialRules.removedLeft(toRewrite)
        // Force merging of the rhs. Any further propagation will happen over there.
        todos.enqueueACEq(fct, ACRewriteRule.orientedFrom(toRewriteExpansion.get, rewriteToExpansion.get, admOrder))

        ACRewritesFct.create(fct, rules, nTrivialRules, order)
      } else if (toRewriteExpansion.isDefined && rewriteToExpansion.isEmpty) {
        if (normalizedId.contains(rewriteTo) || normalizedAbsorber.contains(rewriteTo)
          || ListMultiset.contains(toRewriteExpansion.get, rewriteTo, order)) {
          fct.rawop.has_idp.foreach(kv => registerRule(kv._2))
          fct.rawop.has_abs.foreach(kv => registerRule(kv._2))
          val newTrivialRules = this.trivialRules.removedLeft(toRewrite)
          todos.enqueueACEq(fct, ACRewriteRule.orientedFrom(toRewriteExpansion.get, List(rewriteTo), admOrder))
          return ACRewritesFct.create(fct, rules, newTrivialRules, order)
        }
        // Otherwise rewriteTo inherits toRewrite's expansion. Being a trivial constant now,
        // rewriteTo must be expanded wherever it appears in other monomials.
        var newTrivialRules = this.trivialRules + (rewriteTo -> toRewriteExpansion.get)

        // Interreduce the rhs and remove now reducible trivial rules
        for ((expr, expansion) <- this.trivialRules if expr != toRewrite) {
          if (ListMultiset.contains(expansion, rewriteTo, order)) {
            var newExpansion = ListMultiset.replaceEltByMultiset(expansion, rewriteTo, toRewriteExpansion.get, order)
            newExpansion = absorbExpanded(newExpansion)
            newTrivialRules = newTrivialRules.removedLeft(expr)
            val otherConstToConst = ACRewriteRule.orientedFrom(newExpansion, List(expr), admOrder)
            todos.enqueueACEq(this.fct, otherConstToConst)
          }
        }

        // Interreduce the lhs and rhs of rules and move them to trivialRules, if applicable
        val newRules = ListBuffer.empty[ACRewriteRule]
        // Rules whose lhs contains rewriteTo are expanded on both sides and requeued. Rules with
        // rewriteTo only on the right are requeued after the rhs is expanded and interreduced,
        // unless they collapse to an identity.
        for (rule <- this.rules) {
          if (ListMultiset.contains(rule.lhs, rewriteTo, order)) {
            var newLhs = ListMultiset.replaceEltByMultiset(rule.lhs, rewriteTo, toRewriteExpansion.get, order)
            newLhs = absorbExpanded(newLhs)
            var newRhs = ListMultiset.replaceEltByMultiset(rule.rhs, rewriteTo, toRewriteExpansion.get, order)
            newRhs = absorbExpanded(newRhs)
            // Enqueue the interreduced rule.
            todos.enqueueACEq(this.fct, ACRewriteRule.orientedFrom(newLhs, newRhs, admOrder))
          } else if (ListMultiset.contains(rule.rhs, rewriteTo, order)) {
            var newRhs = ListMultiset.replaceEltByMultiset(rule.rhs, rewriteTo, toRewriteExpansion.get, order)
            newRhs = this.interreduceRhs(newRhs, order, it => {
              ListMultiset.replaceEltByMultiset(it, rewriteTo, toRewriteExpansion.get, order)
            })
            newRhs = absorbExpanded(newRhs)

            if (rule.lhs != newRhs) {
              todos.enqueueACEq(this.fct, ACRewriteRule.orientedFrom(rule.lhs, newRhs, admOrder))
            } else {
              CongruenceDevUtils.logCC(s"AC: Dropping ${rule.pp(this.fct)}")
            }
          } else {
            newRules += rule
          }
        }

        ACRewritesFct.create(fct, newRules.toList, newTrivialRules, order)
      } else if (toRewriteExpansion.isEmpty && rewriteToExpansion.isDefined) {
        // Only rewriteTo has an expansion. If rewriteTo is the neutral element, its rule is
        // removed and its expansion is queued as equal to the empty monomial.
        if (normalizedId.contains(rewriteTo)) {
          fct.rawop.has_idp.foreach(kv => registerRule(kv._2))
          val newFTrivialRules = this.trivialRules.removedLeft(rewriteTo)
          todos.enqueueACEq(fct, ACRewriteRule.orientedFrom(rewriteToExpansion.get, Nil, admOrder))
          ACRewritesFct.create(fct, rules, newFTrivialRules, order)
        } else if (normalizedAbsorber.contains(rewriteTo)) {
          fct.rawop.has_abs.foreach(kv => registerRule(kv._2))
          todos.enqueueACEq(this.fct, ACRewriteRule.orientedFrom(rewriteToExpansion.get, List(rewriteTo), admOrder))

          val newRules = ListBuffer.empty[ACRewriteRule]
          for (rule <- this.rules) {
            CongruenceDevUtils.assertCC(!ListMultiset.contains(rule.lhs, toRewrite, order))
            if (ListMultiset.contains(rule.rhs, toRewrite, order)) {
              newRules += ACRewriteRule(rule.lhs, List(rewriteTo))
            } else {
              newRules += rule
            }
          }
          var newTrivialRules = this.trivialRules.removedLeft(rewriteTo)

          for ((expr, monomial) <- newTrivialRules) {
            if (ListMultiset.contains(monomial, toRewrite, order)) {
              val newMonomial = ListMultiset.replaceEltByElt(monomial, toRewrite, rewriteTo, order)
              val newOldRule = expr -> newMonomial
              newTrivialRules += newOldRule
            }
          }
          ACRewritesFct.create(fct, newRules.toList, newTrivialRules, order)
        } else {
          // Otherwise rewriteTo loses its trivial rule and the expansion is replayed as an
          // equation, so that rewriteTo may appear in monomials where toRewrite is renamed to it.
          todos.enqueueACEq(fct, ACRewriteRule.orientedFrom(rewriteToExpansion.get, List(rewriteTo), admOrder))

          val newRules = ListBuffer.empty[ACRewriteRule]
          for (rule <- this.rules) {
            val newLhs = ListMultiset.replaceEltByElt(rule.lhs, toRewrite, rewriteTo, order)
            val newRhs = ListMultiset.replaceEltByElt(rule.rhs, toRewrite, rewriteTo, order)
            // Rules the rename leaves unchanged are kept by reference. A renamed rule is kept only
            // if its orientation is unchanged, and is queued otherwise.
            if ((rule.lhs eq newLhs) && (rule.rhs eq newRhs)) {
              newRules += rule
            } else {
              val newRule = ACRewriteRule.orientedFrom(newLhs, newRhs, admOrder)
              // Force the caller to eliminate rules that are violating the invariant.
              if (newRule.lhs eq newLhs) newRules += newRule else todos.enqueueACEq(this.fct, newRule)
            }
          }
          var newTrivialRules = this.trivialRules.removedLeft(rewriteTo)

          for ((expr, monomial) <- newTrivialRules) {
            if (ListMultiset.contains(monomial, toRewrite, order)) {
              val newMonomial = ListMultiset.replaceEltByElt(monomial, toRewrite, rewriteTo, order)
              val newOldRule = expr -> newMonomial
              newTrivialRules += newOldRule
            }
          }
          ACRewritesFct.create(this.fct, newRules.toList, newTrivialRules, order)
        }
      } else {
        // Neither constant has an expansion. If rewriteTo is the neutral element, both constants
        // are removed from every monomial.
        if (normalizedId.contains(rewriteTo)) {
          fct.rawop.has_idp.foreach(kv => registerRule(kv._2))

          val newRules = ListBuffer.empty[ACRewriteRule]
          for (rule <- this.rules) {
            if (ListMultiset.contains(rule.lhs, toRewrite, order) || ListMultiset.contains(rule.lhs, rewriteTo, order)) {
              val newLhs = ListMultiset.removeElements(rule.lhs, List(rewriteTo, toRewrite), order)
              val newRhs = ListMultiset.removeElements(rule.rhs, List(rewriteTo, toRewrite), order)
              val newRule = ACRewriteRule.orientedFrom(newLhs, newRhs, admOrder)
              todos.enqueueACEq(fct, newRule)
            } else if (ListMultiset.contains(rule.rhs, toRewrite, order) || ListMultiset.contains(rule.rhs, rewriteTo, order)) {
              val newRhs = ListMultiset.removeElements(rule.rhs, List(rewriteTo, toRewrite), order)
              if (ACRewritesFct.isCandidateForTrivialRule(rule.lhs, newRhs, normalizedId, normalizedAbsorber, order)) {
                val newRule = ACRewriteRule.orientedFrom(rule.lhs, newRhs, admOrder)
                todos.enqueueACEq(fct, newRule)
              } else {
                newRules += ACRewriteRule(rule.lhs, newRhs)
              }
            } else {
              newRules += rule
            }
          }

          var newTrivialRules = this.trivialRules
          for ((expr, monomial) <- this.trivialRules) {
            if (ListMultiset.contains(monomial, toRewrite, order) || ListMultiset.contains(monomial, rewriteTo, order)) {
              newTrivialRules = newTrivialRules.removedLeft(expr)
              val newMonomial = ListMultiset.removeElements(monomial, List(rewriteTo, toRewrite), order)
              val newRule = ACRewriteRule.orientedFrom(newMonomial, List(expr), admOrder)
              todos.enqueueACEq(fct, newRule)
            }
          }
          ACRewritesFct.create(fct, newRules.toList, newTrivialRules, order)
        } else if (normalizedAbsorber.contains(rewriteTo)) {
          fct.rawop.has_abs.foreach(kv => registerRule(kv._2))

          val newRules = ListBuffer.empty[ACRewriteRule]
          for (rule <- this.rules) {
            if (!ListMultiset.contains(rule.lhs, toRewrite, order) && !ListMultiset.contains(rule.lhs, rewriteTo, order)) {
              if (!ListMultiset.contains(rule.rhs, toRewrite, order) && !ListMultiset.contains(rule.rhs, rewriteTo, order)) {
                newRules += rule
              } else {
                newRules += ACRewriteRule(rule.lhs, List(rewriteTo))
              }
            } else {
              val newLhs = List(rewriteTo)
              val newRhs = if (!ListMultiset.contains(rule.rhs, toRewrite, order) && !ListMultiset.contains(rule.lhs, rewriteTo, order)) rule.rhs else newLhs
              if (newLhs ne newRhs) todos.enqueueACEq(fct, ACRewriteRule.orientedFrom(newLhs, newRhs, admOrder))
            }
          }

          var newTrivialRules = this.trivialRules
          for ((expr, monomial) <- newTrivialRules) {
            if (ListMultiset.contains(monomial, toRewrite, order) || ListMultiset.contains(monomial, rewriteTo, order)) {
              newTrivialRules = newTrivialRules.removedLeft(expr)
              todos.enqueueConstEq(rewriteTo, expr)
            }
          }
          ACRewritesFct.create(fct, newRules.toList, newTrivialRules, order)
        } else {
          val newRules = ListBuffer.empty[ACRewriteRule]
          for (rule <- this.rules) {
            if (ListMultiset.contains(rule.lhs, toRewrite, order)) {
              val newLhs = ListMultiset.replaceEltByElt(rule.lhs, toRewrite, rewriteTo, order)
              val newRhs = ListMultiset.replaceEltByElt(rule.rhs, toRewrite, rewriteTo, order)
              todos.enqueueACEq(fct, ACRewriteRule.orientedFrom(newLhs, newRhs, admOrder))
            } else if (ListMultiset.contains(rule.rhs, toRewrite, order)) {
              var newRhs = ListMultiset.replaceEltByElt(rule.rhs, toRewrite, rewriteTo, order)
              newRhs = this.interreduceRhs(newRhs, order, it => {
                ListMultiset.replaceEltByElt(it, toRewrite, rewriteTo, order)
              })
              if (cancellative && ListMultiset.intersectionIter(newRhs, rule.lhs, order).nonEmpty) {
                val (nnewLhs, nnewRhs) = cancel(rule.lhs, newRhs, normalizedId.isDefined, order, registerRule)
                if (nnewLhs != nnewRhs) todos.enqueueACEq(fct, ACRewriteRule.orientedFrom(nnewLhs, nnewRhs, admOrder))
              } else if (ACRewritesFct.isCandidateForTrivialRule(rule.lhs, newRhs, normalizedId, normalizedAbsorber, order)) {
                // Force the caller to eliminate rules that are violating the invariant.
                todos.enqueueACEq(fct, ACRewriteRule.orientedFrom(rule.lhs, newRhs, admOrder))
              } else {
                val newRule = ACRewriteRule(rule.lhs, newRhs)
                if (rule.rhs != rule.lhs) newRules += newRule
              }
            } else {
              newRules += rule
            }
          }

          // Trivial rules whose monomial contains toRewrite are removed and replayed unchanged.
          // Normalizing the replayed equation then applies the rename.
          var newTrivialRules = this.trivialRules
          for ((expr, monomial) <- newTrivialRules) {
            if (ListMultiset.contains(monomial, toRewrite, order)) {
              newTrivialRules = newTrivialRules.removedLeft(expr)
              val newRule = ACRewriteRule.orientedFrom(List(expr), monomial, admOrder)
              todos.enqueueACEq(fct, newRule)
            }
          }

          ACRewritesFct.create(fct, newRules.toList, newTrivialRules, order)
        }
      }
    }
  }

  /**
   * Adding of equations originating form congruence closure.
   */

  def withNewTrivialRule(newConstant: Expr, newMonomial: List[Expr], constRewrites: ConstRewrites,
                         order: ConstOrder): ACRewritesFct = {
    // These assertions check the preconditions: the monomial is sorted, it contains no
    // applications, and neither the constant nor the monomial is already mapped. After the rule is
    // added, every constant must be fully reduced.
    CongruenceDevUtils.assertCC({isSorted(newMonomial, order)})
    CongruenceDevUtils.assertCC({newMonomial.forall(!_.app)})
    CongruenceDevUtils.assertCC({trivialRules.byLeft(newConstant).isEmpty})
    CongruenceDevUtils.assertCC({trivialRules.byRight(newMonomial).isEmpty})

    val nTrivialRules = this.trivialRules + (newConstant -> newMonomial)
    val res = this.copy(trivialRules = nTrivialRules)
    CongruenceDevUtils.assertCC({res.allConstantsReduced(constRewrites)})
    res
  }

  /**
   * Counts ordinary rules plus trivial rules.
   */
  def size: Int = this.rules.length + this.trivialRules.size

  /**
   * Ordinary rules come first, followed by the trivial rules presented as monomial → constant.
   */
  def rulesIter: Iterator[(Expr, ACRewriteRule)] = {
    val ruleIter = for (rule <- rules.iterator) yield (fct, rule)
    val trivialRulesIter = for (rule <- trivialRules.iterator) yield (fct, ACRewriteRule(rule._2, List(rule._1)))
    ruleIter ++ trivialRulesIter
  }

  // Substitutes the new representatives in the rules; rules whose orientation changes are enqueued again.
  def substituteRepresentatives(substitute: Expr => Expr, constRewrites: ConstRewrites, todos: CongruenceTodos,
                                order0: ConstOrder): ACRewritesFct = {
    // Each side is mapped through substitute and then sorted again, because new representatives
    // can change positions in the order.
    val order = ConstOrder.noAps(order0)
    val admOrder = AdmissibleOrder(order)

    val newRules: List[ACRewriteRule] = filterMap(this.rules) { rule =>
      val newLhs = rule.lhs.map(substitute).sorted(order)
      val newRhs = rule.rhs.map(substitute).sorted(order)
      // A rule whose sides become identical is dropped. A rule whose orientation flips is queued
      // again instead of stored. The flip is detected by reference, since orientedFrom puts its
      // first argument on the left when that argument is not smaller.
      val newRule = ACRewriteRule.orientedFrom(newLhs, newRhs, admOrder)
      // TODO: Interreduce.
      if (newLhs == newRhs) None
      else if (!(newRule.lhs eq newLhs)) { // Force invariant maintenance
        todos.enqueueACEq(this.fct, newRule)
        None
      } else {
        Some(newRule)
      }
    }
    // Trivial rules substitute both the constant and its monomial. Folding the pairs into a fresh
    // BiMap rebuilds both lookup directions.
    val newTrivialRulesList: Iterable[(Expr, Monomial)] = this.trivialRules.map(rule => (substitute(rule._1), rule._2.map(substitute).sorted(order)))
    val newTrivialRules: BiMap[Expr, Monomial] = newTrivialRulesList.foldLeft(BiMap.empty[Expr, Monomial])(_ + _)
    // TODO: Interreduce.

    ACRewritesFct.create(this.fct, newRules, newTrivialRules, order)
  }

  /**
   * Only a set with no ordinary and no trivial rules counts as empty, which lets ACRewrites.update
   * drop its key.
   */
  def isEmpty: Boolean = rules.isEmpty && trivialRules.isEmpty
}
