package kiv.congruence

import kiv.expr.{Ap, Expr}
import kiv.rewrite.NumeralFct
import kiv.signature.GlobalSig
import kiv.simplifier.Csimprule
import kiv.util.Primitive



/**
  * ARewrites deals with associative functions, and contains the respective logic whereas NonARewrites
  * contains the equivalent business logic for aps of nonassociative functions.
  */
final case class NonARewrites(private val rules: Map[Ap, Expr]) {

	import CongruenceDevUtils.{assertCC, logCC}

	// Invariant: no stored rule is headed by an associative function; equations with such heads go
	// to enqueueAssoc instead.
	assertCC(rules.forall(it => !FctProps.isAssociative(it._1.fct)))

  /**
    * If fct is a built-in function and for args defined, computes f(args)
    */
  private def tryOptNumFun(fct: Expr, args: List[Expr]): Option[Expr] = {
    // Folding only happens when every argument is a numeral; a single non-numeral argument gives
    // None.
    if (args.exists(!_.numeralp))
      None
    else if (fct.eqopp)
      // Equality between numerals is decided here from the first two arguments, even if the
      // operator has no optnumfun.
      Some(NumeralFct.numequal(args.head, args(1)))
    else if (!fct.opp || fct.rawop.optnumfun.isEmpty)
      None
    else
      // Option turns a null result from optnumfun into None.
      Option(fct.rawop.optnumfun.get(args))
  }

	def addEquation(lhs : Expr, rhs : Expr, constRewrites: ConstRewrites, todos: CongruenceTodos,
									order0: ConstOrder, registerRule: Csimprule => Unit): NonARewrites = {
    val order = ConstOrder.noAps(order0)
    // Step 1: Remove consts and handle associativity
    var lhsFctNormalized = constRewrites.normalize(lhs.fct)
    if (FctProps.isAssociative(lhsFctNormalized)) {
      todos.enqueueAssoc(lhsFctNormalized, lhs.termlist, List(rhs), order)
      return this
    }
    var lhsTermsNormalized = lhs.termlist.map(constRewrites.normalize)
    // Equality is sorted by the reversed order, every other commutative function by the order
    // itself. The commutativity rule is registered only when a reordering actually happened.
    if (FctProps.isCommutative(lhsFctNormalized) &&
      !Primitive.isSorted(lhsTermsNormalized, if (FctProps.isEquality(lhsFctNormalized)) order.reverse else order)) {
      lhsTermsNormalized = lhsTermsNormalized.sorted(
        if (FctProps.isEquality(lhsFctNormalized)) order.reverse else order)
      lhsFctNormalized.is_commp.foreach(registerRule)
    }
    var rhsNormalized = constRewrites.normalize(rhs)

    // Step 2: Try to compute value via opts built-in definition
    val constantLhs = tryOptNumFun(lhsFctNormalized, lhsTermsNormalized).map(constRewrites.normalize)
    if (constantLhs.isDefined) {
      logCC(s"U: Optnum found const equality ${constantLhs.get}=${rhsNormalized} (from ${lhs}=${rhs})")
      todos.enqueueConstEq(constantLhs.get, rhsNormalized)
      return this
    }

    var normalTrue = constRewrites.normalize(GlobalSig.true_op)
    var normalFalse = constRewrites.normalize(GlobalSig.false_op)

    // Step 3: Try to apply (ir)reflexivity
    val isRefl = FctProps.isReflexive(lhsFctNormalized)
    val isIrrefl = FctProps.isIrreflexive(lhsFctNormalized)
    // This check assumes that (ir)reflexive functions take at least two arguments.
    if ((isRefl || isIrrefl) && lhsTermsNormalized(0) == lhsTermsNormalized(1)) {
      // Need to drop the equation, if we already have a rewrite to true (in the refl case) /false
      // (irreflexive case)
      val drop = (isRefl && rhsNormalized == normalTrue) || (isIrrefl && rhsNormalized == normalFalse)
      if (drop) {
        logCC(s"U: Dropping (ir)reflexive equation '${lhs} = ${rhs}'.")
        (if (isRefl) lhsFctNormalized.rawop.is_reflexive else  lhsFctNormalized.rawop.is_irreflexive).foreach(registerRule)
      } else {
        logCC(s"U: ${if (isRefl) "Reflexivity" else "Irreflexivity"} found const equality $rhs = ${
          if (isRefl) "true" else "false"
        }  (from ${lhs} = ${rhs})")
        (if (isRefl) lhsFctNormalized.rawop.is_reflexive else  lhsFctNormalized.rawop.is_irreflexive).foreach(registerRule)
        todos.enqueueConstEq(rhsNormalized, if (isRefl) normalTrue else normalFalse)
      }
      return this
    }

    // Step 4: convert equality/implication to congruence closure if possible and optimize
    // implication by replacing it with not if possible
    if (FctProps.isEquality(lhsFctNormalized) && rhsNormalized == constRewrites.normalize(GlobalSig.true_op)) {
      logCC(s"U: Converting equality to congruence: '${lhs}' = ${rhs}")
      todos.enqueueConstEq(lhsTermsNormalized(0), lhsTermsNormalized(1))
      return this
    } else if (FctProps.isImplication(lhsFctNormalized)) {
      var normalTrue = constRewrites.normalize(GlobalSig.true_op)
      var normalFalse = constRewrites.normalize(GlobalSig.false_op)
      val premise = lhsTermsNormalized(0)
      val concl = lhsTermsNormalized(1)
      val constantLhs: Option[Expr] = {
        // Here false -> b and a -> true are both true, and true -> b is just b.
        if (premise == normalFalse || concl == normalTrue)
          Some(normalTrue)
        else if (premise == normalTrue)
          Some(concl)
        else
          None
      }
      if (constantLhs.isDefined) {
        logCC(s"U: Converting implication to congruence: '${lhs}' = ${rhs}")
        if (constantLhs.get != rhsNormalized) {
          todos.enqueueConstEq(constantLhs.get, rhsNormalized)
        }
        return this
      } else if (rhsNormalized == normalFalse) {
        if (concl != normalFalse) {
          todos.enqueueConstEq(concl, normalFalse)
        }
        if (premise != normalTrue) {
          todos.enqueueConstEq(premise, normalTrue)
        }
        return this
      } else if (concl == normalFalse) {
        // Optimization possible: a -> b = false <-> a = !b
        lhsFctNormalized = constRewrites.normalize(GlobalSig.not_op)
        // Turning a -> false = c into not(a) = c lets the rewritten form fall through to step 5
        // and be stored under the not head.
        lhsTermsNormalized = List(premise)
      }
    }

    // Step 5: Now we know that this equation can be added. Is there already an existing equation
    // with the same LHS?
    var lhsNormalized = Ap(lhsFctNormalized, lhsTermsNormalized)
    val otherRhs = this.rules.get(lhsNormalized)
    if (otherRhs.isEmpty) {
      logCC(s"U: Adding ${lhsNormalized} -> ${rhsNormalized}")
      var newMap = this.rules + (lhsNormalized -> rhsNormalized)

      // Also, possibly add its inverse, if the function is self-inverse.

      // TODO: This is very inefficient right now. Consider doing this lazily instead? However,
      // it is important that we don't end up with a situation where f(a)->b, f(b)->a, but
      // not also f(f(x))->x and then substitute a->x to get f(b)->b
      // However, we could lazily make sure that we eliminate these relations.
      if (FctProps.isSelfInverse(lhsFctNormalized)) {
        assert(lhsTermsNormalized.length == 1)
        val reverseLhs = Ap(lhsFctNormalized, List(rhsNormalized))
        val reverseRhs = lhsTermsNormalized(0)
        // The inverse is queued instead of inserted, so it passes through addEquation's own
        // normalization and conflict check. It is skipped when exactly that rule is already
        // stored.
        if (this.rules.get(reverseLhs) != Some(reverseRhs)) {
          logCC(s"U: Queuing inverse ${reverseLhs} -> ${reverseRhs}")
          todos.enqueueNonAEq(reverseLhs, reverseRhs)
          lhsFctNormalized.rawop.is_self_inverse.foreach(registerRule)
        }
      }
      return NonARewrites(newMap)
    }

    // Step 6: Rewrite rule with same LHS exists. Either drop this rule, or enqueue existing rule
    // for deletion and queue new equation

    if (otherRhs.get == rhsNormalized) {
      logCC(s"U: Dropping ${lhsNormalized} -> ${rhsNormalized}")
      return this
    } else {
      logCC(s"U: Found const equality ${rhsNormalized}=${otherRhs.get}  (from ${lhs}=${rhs}")
      // Stored right-hand sides must already be in normal form, so the const equality relates two
      // representatives.
      assertCC(otherRhs.get == constRewrites.normalize(otherRhs.get),
        s"RHS was not normalized: ${otherRhs.get} != ${constRewrites.normalize(otherRhs.get)}")
      // Two rules with the same lhs force their right-hand sides to be equal, and the existing
      // rule is kept.
      todos.enqueueConstEq(otherRhs.get, rhsNormalized)
      return this
    }
  }

  /**
    * Applies the rewrite rule toRewrite->rewriteTo to these rules, where toRewrite must be a constant.
    */
  def reduceConstant(toRewrite : Expr, rewriteTo : Expr, constRewrites: ConstRewrites, order: ConstOrder,
										 todos: CongruenceTodos): NonARewrites = {

		var newMap = rules
		var normalTrue = constRewrites.normalize(GlobalSig.true_op)
		var normalFalse = constRewrites.normalize(GlobalSig.false_op)
		var rewriteToIsTrue = rewriteTo == normalTrue
		var rewriteToIsFalse = rewriteTo == normalFalse

		this.rules.foreach { case (ruleLhs, ruleRhs) =>
			// The head test comes first, so a rule whose head and arguments both contain toRewrite
			// takes this branch. The rule is re-queued with rewriteTo as its new head.
			if (ruleLhs.fct == toRewrite) {
				newMap -= ruleLhs
				todos.enqueueApConst(Ap(rewriteTo, ruleLhs.termlist), ruleRhs, order)
			} else if (ruleLhs.termlist.contains(toRewrite)) {
				newMap -= ruleLhs
				// The unchanged rule is re-queued so that it passes through addEquation again
				// rather than being edited in place.
				todos.enqueueNonAEq(ruleLhs, ruleRhs)
			} else if (ruleRhs == toRewrite) {
				/* Optimization possible: Can translate a=true to congruence closure, and
				   a->b = false to (a, !b) congruence closure */
				if (FctProps.isEquality(ruleLhs.fct) && rewriteToIsTrue) {
					newMap -= ruleLhs
					todos.enqueueConstEq(ruleLhs.term1, ruleLhs.term2)
				} else if (FctProps.isImplication(ruleLhs.fct) && rewriteToIsFalse) {
					newMap -= ruleLhs
					val prem = ruleLhs.termlist(0)
					val concl = ruleLhs.termlist(1)

					if (prem != normalTrue)
						todos.enqueueConstEq(prem, normalTrue)
					if (concl != normalFalse)
						todos.enqueueConstEq(concl, normalFalse)
				} else {
					// Only the rhs changes; the lhs does not contain toRewrite, so the map key
					// stays valid.
					newMap += ruleLhs -> rewriteTo
				}
			}
		}
		NonARewrites(newMap)
	}

  /**
    * Try to apply (ir)reflexivity, built-in function, re-normalize
    */
	private def normalize_inner(ap : Expr, constRewrites: ConstRewrites, order: ConstOrder,
															registerRule: Csimprule => Unit) : Expr = {
    assertCC(ap.isInstanceOf[Ap])
    // Step 0: Sort if possible
    val sortedAp = if (FctProps.isCommutative(ap.fct) &&
      !Primitive.isSorted(ap.termlist, if (FctProps.isEquality(ap.fct)) order.reverse else order)) {
      ap.fct.is_commp.foreach(registerRule)
      Ap(
        ap.fct,
        ap.termlist.sorted(if (FctProps.isEquality(ap.fct)) order.reverse else order)
      )
    } else {
      ap
    }
    // Step 1: Try to rewrite the whole expression to a constant
    tryOptNumFun(sortedAp.fct, sortedAp.termlist).map(constRewrites.normalize).orElse{
      val isRefl = FctProps.isReflexive(sortedAp.fct)
      val isIrrefl = FctProps.isIrreflexive(sortedAp.fct)
      // If a function is both reflexive and irreflexive, the result is true.
      if ((isRefl || isIrrefl) && sortedAp.termlist(0) == sortedAp.termlist(1)) {
        if (isRefl)
          sortedAp.fct.rawop.is_reflexive.foreach(registerRule)
        if (isIrrefl)
          sortedAp.fct.rawop.is_irreflexive.foreach(registerRule)
        Some(constRewrites.normalize(if (isRefl) GlobalSig.true_op else GlobalSig.false_op))
      } else if (FctProps.isImplication(sortedAp.fct)) {
        val prem = sortedAp.termlist(0)
        val concl = sortedAp.termlist(1)
        val normalTrue = constRewrites.normalize(GlobalSig.true_op)
        val normalFalse = constRewrites.normalize(GlobalSig.false_op)

        if (prem == normalFalse || concl == normalTrue)
          Some(normalTrue)
        else if (prem == normalTrue)
          Some(concl)
        else if (concl == normalFalse)
          // Here a -> false becomes not(a), matching the rewrite done in addEquation.
          Some(Ap(GlobalSig.not_op, List(prem)))
        else None
      } else None
    }.getOrElse(sortedAp)
  }

  /**
    * Fully normalize ap. Only works on aps which are non-A, because we might have to combine
    * multiple rewrites otherwise (e.g. f(x) -> x, f(y) -> y and a -> f(f(a))
    */
  def normalize(ap: Expr, constRewrites: ConstRewrites, order: ConstOrder,
 								registerRule: Csimprule => Unit): Expr = {
    val res = normalize_inner(ap, constRewrites, order, registerRule)
    if (!res.app)
      res
    else {
      // This is a single lookup with no re-normalization of the result. It suffices because non-A
      // rules never need chaining, as noted above.
      this.rules.getOrElse(res.asInstanceOf[Ap], res)
    }
  }

  def withNewTrivialRule(normalizedAp : Ap, constant: Expr, todos: CongruenceTodos,
												 registerRule: Csimprule => Unit): NonARewrites = {
	  logCC(s"U: Adding trivial rule $normalizedAp -> $constant")
	  // Precondition: the caller has already checked that no rule with this lhs exists.
	  assertCC(!(this.rules contains normalizedAp))
    var newRules = this.rules + (normalizedAp -> constant)
    // Also, possibly add its inverse, if the function is self-inverse.

    // TODO: This is very inefficient right now. Consider doing this lazily instead? However,
    // it is important that we e.g. don't end up with a situation where [f(a)]->b, [f(b)]->a, but
    // not also [f(f(x))]->x and then substitute a->x to get [f(b)]->b
    // However, we could lazily make sure that we eliminate these relations.
    if (FctProps.isSelfInverse(normalizedAp.fct)) {
      assertCC(normalizedAp.termlist.length == 1)
      val inverseAp = Ap(normalizedAp.fct, List(constant))
      val inverseRhs = normalizedAp.termlist(0)
      // The lookup uses newRules, so a fixpoint needs no extra work. For f(c) -> c, the inverse is
      // again f(c) -> c, the rhs values match, and nothing is added.
      val otherRhs = newRules.get(inverseAp)
      if (otherRhs.isDefined) {
        if (otherRhs.get != inverseRhs) {
          // A conflicting existing inverse means both right-hand sides denote the same value.
          todos.enqueueConstEq(otherRhs.get, inverseRhs)
          normalizedAp.fct.rawop.is_self_inverse.foreach(registerRule)
        }
      } else {
        newRules += (inverseAp -> inverseRhs)
        normalizedAp.fct.rawop.is_self_inverse.foreach(registerRule)
      }
    }

    return NonARewrites(newRules)
  }

  /** Number of stored equations */
  def size = rules.size

  def rulesIter: Iterator[(Ap, Expr)] = rules.iterator

  /** Substitutes the given representatives, and returns the new object. The new rules are guaranteed not to
    * produce new equalities when substituted twice. */
  def substituteRepresentatives(substitute: Expr => Expr, constRewrites: ConstRewrites,
																todos: CongruenceTodos, order0: ConstOrder,
																registerRule: Csimprule => Unit): NonARewrites = {
    val order = ConstOrder.noAps(order0)
		// The map is rebuilt from scratch, so every key is re-sorted under the substituted terms.
		var newRules = Map[Ap, Expr]()
    rules.foreach{ case (lhs, rhs) =>
      val substFct = substitute(lhs.fct)
      val substTerms = lhs.termlist.map(substitute)
      val substRhs = substitute(rhs)

      // Try to apply built-in opt and enqueue const equality if successful
      val optNumRes = tryOptNumFun(substFct, substTerms)
      if (optNumRes.isDefined) {
        // A rule that folds to a constant after substitution is not kept; only its const equality
        // survives.
        todos.enqueueConstEq(constRewrites.normalize(optNumRes.get), substRhs)
      } else {
				var newLhs = {
					if (FctProps.isCommutative(substFct) &&
						!Primitive.isSorted(substTerms,
							if (FctProps.isEquality(substFct)) order.reverse else order)) {
						substFct.is_commp.foreach(registerRule)
						Ap(
							substFct,
							substTerms.sorted(if (FctProps.isEquality(substFct)) order.reverse else order)
						)
					} else
						Ap(substFct, substTerms)
				}
        // At this point, we must not have generated a trivial rule yet. We can guarantee this by having
        // enqueued all other equalities to-be-processed into the worklist queue.
				assertCC(!newRules.contains(newLhs))
        newRules += (newLhs -> substRhs)
      }
    }
    return NonARewrites(newRules)
  }
}

object NonARewrites {
  val empty = NonARewrites(Map())
}
