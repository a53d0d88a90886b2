package kiv.congruence

import kiv.congruence.ACRewritesFct.ACRewriteRule
import kiv.congruence.ARewritesFct.ARewriteRule
import kiv.expr._
import kiv.printer.{Prettyprint => PP}
import kiv.signature.GlobalSig
import kiv.simplifier.{Csimprule, Structseq}
import kiv.util.Primitive._
import kiv.rewrite.SideConds
import CongruenceDevUtils._

import scala.collection.mutable.ArrayBuffer

object Congruence {
  /**
   * Signatures maps a (function, arity) pair to every argument list whose application is known to
   * equal one constant; SignaturesByConst keys these maps by that constant.
   */
  type Signatures = collection.mutable.Map[(Expr, Int), ArrayBuffer[List[Expr]]]
  type SignaturesByConst = collection.mutable.Map[Expr, Signatures]

  private object MutableCongruence {
    /**
     * Copies the five components of any CongruenceLike, so completion can replace them one at a
     * time without touching the source congruence.
     */
    def from(cc: CongruenceLike): MutableCongruence =
      MutableCongruence(cc.constRewrites, cc.nonARewrites, cc.acRewrites, cc.aRewrites, cc.eliminatedXovs)
  }
  /**
   * Working state of one completion run; the helper methods below reassign its fields in place and
   * see each other's updates because they share this one object.
   */
  private case class MutableCongruence(var constRewrites: ConstRewrites,
                                       var nonARewrites: NonARewrites,
                                       var acRewrites: ACRewrites,
                                       var aRewrites: ARewrites,
                                       var eliminatedXovs: EliminatedXovs) extends CongruenceLike {
    def toCongruence: Congruence = Congruence(constRewrites, nonARewrites, acRewrites, aRewrites, eliminatedXovs)
  }
  
  /**
   * A congruence with no rules in any of its five systems.
   */
  val empty = Congruence(ConstRewrites.empty, NonARewrites.empty, ACRewrites.empty, ARewrites.empty, EliminatedXovs.empty)
  
  // Congruence containing `(not true) = false`
  val minimal = {
    // Build call that adds `(not true) = false`; no new constants and no rules may be created.
    val constantsMap = ConstantsMap.empty
    // splitTopLevel is false here, so `not true` keeps its top-level application; the callback
    // fails the assertion if any simplifier rule would be registered.
    val res = empty.add(
      SideConds(List(new Ap(GlobalSig.eq_op(GlobalSig.bool_type), List(new Ap(GlobalSig.not_op, List(GlobalSig.true_op)), GlobalSig.false_op)))),
      constantsMap,
      false,
      {rule: Csimprule => assert(false, s"Did not expect registration of rule $rule")})
    // The fresh map must still be empty, which shows that building the minimal congruence created
    // no new constants.
    assertCC(constantsMap.isEmpty)
    res
  }
  
  /**
   * Boolean equality operator used to wrap predicates and variables into equations for the
   * congruence.
   */
  private val eq_op_bool = GlobalSig.eq_op(GlobalSig.bool_type)

  // Side conds to CC equalities
  def anteqToCCEq(it: Expr): Expr = {
    // Antecedent items hold in the context, so a boolean variable p becomes p = true and a negated
    // variable not p becomes p = false. Any other item must already be an equation or an
    // equivalence and is passed on unchanged.
    if (it.xovp) {
      new Ap(eq_op_bool, List(it, GlobalSig.true_op))
    } else if (it.negp) {
      assertCC(it.fma.xovp)
      new Ap(eq_op_bool, List(it.fma, GlobalSig.false_op))
    } else {
      assertCC({
        it.fct.eqopp || it.equivp
      }, s"Got expression $it")
      it // Equation
    }
  }

  /**
   * An antecedent equivalence a <-> b becomes the boolean equation a = b; any other predicate P
   * becomes P = true.
   */
  def antpredToCCEq(it: Expr): Expr = {
    if (it.equivp) {
      new Ap(eq_op_bool, List(it.term1, it.term2))
    } else {
      new Ap(eq_op_bool, List(it, GlobalSig.true_op))
    }
  }
  
  /**
   * Succedent items are false in the context, so p becomes p = false and not p becomes p = true.
   * An equation e such as x = y becomes (x = y) = false.
   */
  def suceqToCCEq(it: Expr): Expr = {
    if (it.xovp) {
      new Ap(eq_op_bool, List(it, GlobalSig.false_op))
    } else if (it.negp) {
      assertCC(it.fma.xovp)
      new Ap(eq_op_bool, List(it.fma, GlobalSig.true_op))
    } else {
      assertCC({
        it.fct.eqopp || it.equivp
      }, s"Got expression $it fct: ${it.fct}")
      new Ap(eq_op_bool, List(it, GlobalSig.false_op))
    }
  }

  /**
   * A succedent predicate P becomes P = false.
   */
  def sucpredToCCEq(it: Expr): Expr = new Ap(eq_op_bool, List(it, GlobalSig.false_op))

  /**
   * Concatenates lazy iterators in the order antecedent equations, antecedent predicates,
   * succedent equations, succedent predicates; nothing is converted until the consumer, such as
   * splitEqs, pulls the elements.
   */
  def sideCondsToCCEqs(sideConds: SideConds): Iterator[Expr] = {
    val anteqIterator = sideConds.anteq.iterator.map(anteqToCCEq)
    val antpredIterator = sideConds.antpred.iterator.map(antpredToCCEq)
    val suceqIterator = sideConds.suceq.iterator.map(suceqToCCEq)
    val sucpredIterator = sideConds.sucpred.iterator.map(sucpredToCCEq)
    anteqIterator ++ antpredIterator ++ suceqIterator ++ sucpredIterator
  }
  
  /**
   * Same conversion as sideCondsToCCEqs, applied to the four parts of a Structseq.
   */
  def envStrSeqToCCEqs(strseq: Structseq): Iterator[Expr] = {
    val anteqIterator = strseq.anteqs.iterator.map(anteqToCCEq)
    val antpredIterator = strseq.antpreds.iterator.map(antpredToCCEq)
    val suceqIterator = strseq.suceqs.iterator.map(suceqToCCEq)
    val sucpredIterator = strseq.sucpreds.iterator.map(sucpredToCCEq)
    anteqIterator ++ antpredIterator ++ suceqIterator ++ sucpredIterator
  }

  /**
   * Normalizes bottom-up. The function position is normalized first, and for an associative
   * function the argument list is flattened with the original operator. Each argument is then
   * normalized, and the result goes through the AC, A or non-A rewrite system chosen by the
   * function's properties. An application that is still left below the top level is replaced by
   * its constant from constantsMap, and a trivial rule application -> constant is stored, so every
   * nested subterm ends up as a constant. Example: f(g(x)) with no known rules gives g(x) -> c1
   * and, when not at top level, f(c1) -> c2.
   */
  private def normalizeWithNewConstants(expr: Expr,
                                        toplevel: Boolean,
                                        constantsMap: ConstantsMap,
                                        cc: MutableCongruence,
                                        todos: CongruenceTodos,
                                        order: ConstOrder,
                                        registerRule: Csimprule => Unit): Expr = {
    if (expr.app) {
      val fct = normalizeWithNewConstants(expr.fct, false, constantsMap, cc, todos, order, registerRule)
      val termlist =
        if (FctProps.isAssociative(fct))
          Utils.flattenFctInTermlist(expr.fct.asInstanceOf[InstOp], expr.termlist, registerRule)
        else expr.termlist
      val normalTermlist =
        termlist.map(t => normalizeWithNewConstants(t, false, constantsMap, cc, todos, order, registerRule))
      // AC functions come first because a function that is both associative and commutative must
      // use the AC system rather than the plain associative one.
      if (FctProps.isAssociative(fct) && FctProps.isCommutative(fct)) {
        val nExpr = cc.acRewrites.normalize(fct, normalTermlist, cc.constRewrites, order, registerRule)
        // Register the new expression and return a constant
        if (nExpr.app && !toplevel) {
          val newConst = constantsMap.entryForFlatAp(nExpr.asInstanceOf[Ap]).ccConstant
          cc.acRewrites = cc.acRewrites.withNewTrivialRule(nExpr.fct, newConst, nExpr.termlist, cc.constRewrites, order)
          newConst
        } else nExpr
      } else if (FctProps.isAssociative(fct)) {
        // Associative but not commutative: the A system normalizes the argument sequence, keeping
        // argument order.
        val nExpr = cc.aRewrites.normalize(fct, normalTermlist, cc.constRewrites, registerRule)
        // Register the new expression and return a constant
        if (nExpr.app && !toplevel) {
          val newConst = constantsMap.entryForFlatAp(nExpr.asInstanceOf[Ap]).ccConstant
          cc.aRewrites = cc.aRewrites.withNewTrivialRule(nExpr.fct, newConst, nExpr.termlist)
          newConst
        } else nExpr
      } else {
        val ap = new Ap(fct, normalTermlist)
        val normalizedAp = cc.nonARewrites.normalize(ap, cc.constRewrites, order, registerRule)
        // Register the new expression and return a constant
        if (normalizedAp.app && !toplevel) {
          val newConst = constantsMap.entryForFlatAp(ap).ccConstant
          cc.nonARewrites = cc.nonARewrites.withNewTrivialRule(normalizedAp.asInstanceOf[Ap], newConst, todos, registerRule)
          newConst
        } else normalizedAp
      }
    } else
        // Constants and variables are mapped to their representative in the constant rewrite
        // system.
        cc.constRewrites.normalize(expr)
  }
  
  /**
   * Records ap = newConst. For AC and A functions the rule is added directly only when the
   * matching rewrite system accepts it as a trivial rule; otherwise it is queued as an equation
   * for completion, with depth 0 for A rules. Non-associative applications are always added
   * directly as trivial rules.
   */
  private def addTodoOrTrivialRule(ap: Ap, newConst: Expr, cc: MutableCongruence, todos: CongruenceTodos, order: ConstOrder, registerRule: Csimprule => Unit): Unit = {
    if (FctProps.isAssociative(ap.fct)) {
      if (FctProps.isCommutative(ap.fct)) {
        if (ACRewritesFct.isCandidateForTrivialRule(ap.fct,
                                                    ap.termlist,
                                                    List(newConst),
                                                    cc.constRewrites,
                                                    order)) {
          cc.acRewrites =
            cc.acRewrites.withNewTrivialRule(ap.fct, newConst, ap.termlist, cc.constRewrites, order)
        } else
          todos.enqueueACEq(ap.fct, ACRewriteRule(ap.termlist, List(newConst)))
      } else {
        if (ARewritesFct.isCandidateForTrivialRule(ap.fct,
                                                   ap.termlist,
                                                   List(newConst),
                                                   cc.constRewrites)) {
          cc.aRewrites =
            cc.aRewrites.withNewTrivialRule(ap.fct, newConst, ap.termlist)
        } else
          todos.enqueueAEq(ap.fct, ARewriteRule(ap.termlist, List(newConst), 0))
      }
    } else {
      cc.nonARewrites =
        cc.nonARewrites.withNewTrivialRule(ap, newConst, todos, registerRule)
    }
  }

  /**
   * Add equations to the rewrite systems.
   */
  private def splitEqs(eqs: Iterator[Expr],
             constantsMap: ConstantsMap,
             cc: MutableCongruence,
             splitToplevel: Boolean,
             order: ConstOrder,
             registerRule: Csimprule =>  Unit): CongruenceTodos = {
    val todos: CongruenceTodos = CongruenceTodos.empty
    for (eq <- eqs) {
      // The toplevel flag is the negation of splitToplevel, so with splitting on, each side's top
      // application is turned into a constant too.
      val lhs: Expr = normalizeWithNewConstants(eq.term1, !splitToplevel, constantsMap, cc, todos, order, registerRule)
      val rhs: Expr = normalizeWithNewConstants(eq.term2, !splitToplevel, constantsMap, cc, todos, order, registerRule)
      if (lhs.app && rhs.app) {
        // Both sides use the same associative function, so their argument lists are queued
        // together as one associative equation instead of being turned into constants.
        if (lhs.fct == rhs.fct && FctProps.isAssociative(lhs.fct)) {
          todos.enqueueAssoc(lhs.fct, lhs.termlist, rhs.termlist, order)
        } else {
          // Different head functions: the right side gets a constant c, g(b) = c is recorded or
          // queued, and f(a) = c is queued. Example: f(a) = g(b).
          val newConst = constantsMap.entryForFlatAp(rhs.asInstanceOf[Ap]).ccConstant
          addTodoOrTrivialRule(rhs.asInstanceOf[Ap], newConst, cc, todos, order, registerRule)
          todos.enqueueApConst(lhs.asInstanceOf[Ap], newConst, order)
        }
      } else if (!lhs.app && !rhs.app) {
        // Both sides normalized to constants, so only the constant systems need merging.
        todos.enqueueConstEq(lhs, rhs)
      } else {
        // Exactly one side is an application; it is queued as equal to the other side, whichever
        // order the sides came in.
        val (ap, expr) =
          if (lhs.app)
            (lhs, rhs)
          else
            (rhs, lhs) // = non-app
        todos.enqueueApConst(ap.asInstanceOf[Ap], expr, order)
      }
    }
    todos
  }

  /**
   * Removes variable xov by binding it to replacement in every rewrite system. If xov was already
   * eliminated, the old and new replacements are instead queued as equal when they differ. When
   * the replacement contains xov after substitution, elimination is skipped and only the equality
   * is queued.
   */
  private def eliminateXov(cc: MutableCongruence,
                           xov: Xov,
                           replacement: Expr,
                           todos: CongruenceTodos,
                           constantsMap: ConstantsMap,
                           order: ConstOrder,
                           registerRule: Csimprule => Unit): Unit = {
    // Substitute already eliminated variables.
    val newReplacement = cc.eliminatedXovs.substitute(replacement, constantsMap)
    // A variable can be eliminated only once; a second, different replacement becomes a constant
    // equation between the normalized replacements.
    if (cc.eliminatedXovs.replacement(xov).isDefined) {
      val otherReplacement = cc.eliminatedXovs.replacement(xov).get
      if (otherReplacement != newReplacement) {
        logCC(s"Could not eliminate variable: Variable $xov had already been eliminated with different replacement. Enqueuing $newReplacement=$otherReplacement.")
        todos.enqueueConstEq(cc.constRewrites.normalize(otherReplacement), cc.constRewrites.normalize(newReplacement))
      } else {
        logCC(s"Variable $xov had already been eliminated with the same replacement.")
      }
    } else {
      val newReplacementTerm = constantsMap.translateBack(newReplacement)
      val prevNormalXov = cc.constRewrites.normalize(xov)
      val prevNormalReplacement = cc.constRewrites.normalize(newReplacement)
      // wasCongruent tells whether xov and the replacement already share a representative, so no
      // equality needs to be queued or merged.
      val wasCongruent = prevNormalXov == prevNormalReplacement
      // Check that the newReplacement does not contain xov
      if (constantsMap.containsXov(xov, newReplacement)) {
        // Elimination would be circular here, so the variable stays and only xov = replacement is
        // queued, unless the two are already congruent.
        logCC(s"Could not eliminate variable ${PP.xpp(xov)} with ${PP.xpp(replacement)} as the transformed replacement ${PP.xpp(newReplacement)} (expanded: ${PP.xpp(newReplacementTerm)} now contains ${PP.xpp(xov)}.${if (!wasCongruent) s" Enqueuing ${PP.xpp(xov)}=${PP.xpp(newReplacement)}"}")
        if(!wasCongruent) todos.enqueueConstEq(prevNormalXov, prevNormalReplacement)
      } else {
        logCC(s"Eliminating variable ${PP.xpp(xov)} with replacement $newReplacement")
        assertCC(!constantsMap.containsXov(xov, newReplacement))
        // The two are merged first, so every rule pointing at xov's representative is consistent
        // before the variable is removed.
        if (!wasCongruent) {
          logCC("First, make the two congruent; then eliminate the variable in rewrite system.")
          makeConstantsCongruent(cc, prevNormalXov, prevNormalReplacement, todos, order, registerRule)
        }
        // Eliminate variable from const rewrite system.
        val res = cc.constRewrites.eliminateXov(xov, newReplacement, constantsMap, order)
        cc.constRewrites = res._1
        val substituteReps: collection.mutable.Map[Expr, Expr] = res._2
        cc.eliminatedXovs = cc.eliminatedXovs.eliminateXov(xov, newReplacement, constantsMap)
        // Eliminate variable from the other rewrite systems.
        def substitute(expr: Expr) = substituteReps.getOrElse(expr, constantsMap.replaceIn(expr, xov, newReplacement, newReplacementTerm))
        cc.nonARewrites = cc.nonARewrites.substituteRepresentatives(substitute, cc.constRewrites, todos, order, registerRule)
        cc.aRewrites = cc.aRewrites.substituteRepresentatives(substitute, todos, order)
        cc.acRewrites = cc.acRewrites.substituteRepresentatives(substitute, cc.constRewrites, todos, order)
        // Rebuilds a term from an associative function and its arguments
        def extract(fct: Expr, terms: List[Expr]): Expr = if (terms.isEmpty) FctProps.neutralElt(fct).get else if (terms.length == 1) terms.head else Ap(fct, terms)
        // Afterwards no rule of the non-A, A or AC systems may still mention xov on either side.
        assertCC({
          val nonAAss = cc.nonARewrites.rulesIter.find(r => constantsMap.containsXov(xov, r._1) || constantsMap.containsXov(xov, r._2))
          val aAss = cc.aRewrites.rulesIter.find(r => constantsMap.containsXov(xov, extract(r._1, r._2.lhs)) || constantsMap.containsXov(xov, extract(r._1, r._2.rhs)))
          val acAss = cc.acRewrites.rulesIter.find(r => constantsMap.containsXov(xov, extract(r._1, r._2.lhs)) || constantsMap.containsXov(xov, extract(r._1, r._2.rhs)))
          !nonAAss.isDefined && !aAss.isDefined && !acAss.isDefined
        })
      }
    }
  }

  /**
   * Merges c1 and c2 in the constant system, which reports the constant that now rewrites and its
   * target. When these differ, every function rewrite system replaces the old constant, which may
   * enqueue new equations. When they are equal, the two were already congruent and nothing else
   * changes.
   */
  private def makeConstantsCongruent(cc: MutableCongruence,
                                     c1: Expr,
                                     c2: Expr,
                                     todos: CongruenceTodos,
                                     order: ConstOrder,
                                     registerRule: Csimprule => Unit): Unit = {
    val (newConstRewrites: ConstRewrites, toRewrite: Expr, rewriteTo: Expr) = cc.constRewrites.add(c1, c2, order)
    cc.constRewrites = newConstRewrites
    if (toRewrite != rewriteTo) {
      cc.nonARewrites = cc.nonARewrites.reduceConstant(toRewrite, rewriteTo, cc.constRewrites, order, todos)
      cc.acRewrites = cc.acRewrites.reduceConstant(toRewrite, rewriteTo, cc.constRewrites, order, todos, registerRule)
      cc.aRewrites = cc.aRewrites.reduceConstant(toRewrite, rewriteTo, cc.constRewrites, order, todos, registerRule)
    }
  }

  private def complete(previousCC: CongruenceLike,
                       todos: CongruenceTodos,
                       constantsMap: ConstantsMap,
                       order: ConstOrder,
                       registerRule: Csimprule => Unit): Congruence = {
    val cc = MutableCongruence.from(previousCC)

    // Handles exactly one queued item and returns true, or returns false when the four queues it
    // checks are all empty. Priority: variable eliminations, then constant equations, then non-A
    // equations, then A or AC equations.
    def step(): Boolean = {
      val toDrop: Option[(Xov, Expr)] = todos.popEliminateXov()
      if (toDrop.isDefined) {
        val (xov, replacement) = toDrop.get
        eliminateXov(cc, xov, replacement, todos, constantsMap, order, registerRule)
        return true
      }
      val constEq: Option[(Expr, Expr)] = todos.popConstEq()
      if (constEq.isDefined) {
        // With canonization, eliminated variables are substituted before merging, so a variable
        // removed earlier cannot come back through an old queued equation.
        val c1 = if (enableCanonization) cc.eliminatedXovs.substitute(constEq.get._1,constantsMap) else constEq.get._1
        val c2 = if (enableCanonization) cc.eliminatedXovs.substitute(constEq.get._2,constantsMap) else constEq.get._2
        makeConstantsCongruent(cc, c1, c2, todos, order, registerRule)
        return true
      }
      val nonAEq = todos.popNonAEq()
      if (nonAEq.isDefined) {
        val (lhs, rhs) = nonAEq.get
        // For a non-A equation the substitution is applied to the parts of the left application
        // and to the right side.
        val newLhs = if (enableCanonization) Utils.mapAp(lhs, e=>cc.eliminatedXovs.substitute(e,constantsMap)) else lhs
        val newRhs = if (enableCanonization) cc.eliminatedXovs.substitute(rhs,constantsMap) else rhs
        cc.nonARewrites = cc.nonARewrites.addEquation(newLhs, newRhs, cc.constRewrites, todos, order, registerRule)
        return true
      }
      val maybeEq = todos.popAOrACEq()
      if (maybeEq.isDefined) {
        maybeEq.get match {
          case AEq(fct, rule) =>
            val newRule =
              if (enableCanonization) {
                val newLhs = sMap(rule.lhs, e=>cc.eliminatedXovs.substitute(e,constantsMap))
                val newRhs = sMap(rule.rhs, e=>cc.eliminatedXovs.substitute(e,constantsMap))
                // When substitution changed nothing, the existing rule object is kept, as the
                // reference check shows; otherwise a new rule is built with the same depth.
                if ((newLhs eq rule.lhs) && (newRhs eq rule.rhs)) rule else ARewriteRule(newLhs, newRhs, rule.depth)
              } else rule
            cc.aRewrites = cc.aRewrites.addEquation(fct, newRule, cc.constRewrites, todos, order, registerRule)
          case ACEq(fct, rule) =>
            val newRule =
              if (enableCanonization) {
                val newLhs = sMap(rule.lhs, e=>cc.eliminatedXovs.substitute(e,constantsMap))
                val newRhs = sMap(rule.rhs, e=>cc.eliminatedXovs.substitute(e,constantsMap))
                if ((newLhs eq rule.lhs) && (newRhs eq rule.rhs)) rule else ACRewriteRule(newLhs, newRhs)
              } else rule
            cc.acRewrites = cc.acRewrites.addEquation(fct, newRule, cc.constRewrites, todos, order, registerRule)
        }
        true
      } else false
    }

    // Completion: iteratively compare critical pairs
    while (todos.nonEmpty) {
      while (step()) {}
      generateCrossFunctionCriticalPairs(cc, todos, constantsMap, order, registerRule)
      if (enableCanonization)
        tryEliminateXovs(cc.constRewrites, todos, constantsMap)
    }
    cc.toCongruence
  }

  /**
   * Scans the constant rules for a variable that can be removed. A variable on the right that does
   * not occur in its left side is queued for elimination by the left side, and the scan stops with
   * true. A variable on the left is queued with the right side and the scan goes on. In every
   * other case the result is false.
   */
  private def tryEliminateXovs(constRewrites: ConstRewrites,
                               todos: CongruenceTodos,
                               constantsMap: ConstantsMap) : Boolean = {
    for ((lhs, rhs) <- constRewrites.rulesIter) {
      if (rhs.xovp && !constantsMap.containsXov(rhs.asInstanceOf[Xov], lhs)) {
          todos.enqueueEliminateXov(rhs.asInstanceOf[Xov], lhs)
          return true
      } else if (lhs.xovp && !constantsMap.containsXov(lhs.asInstanceOf[Xov], rhs)) {
          todos.enqueueEliminateXov(lhs.asInstanceOf[Xov], rhs)
      }
    }
    return false
  }
  
  /**
   * Groups every application known equal to a constant under that constant. Non-A rules f(args) ->
   * c give an entry (f, arity) -> args under c. A and AC rules count only when their right side
   * has at most one element, an empty right side standing for the normalized neutral element.
   * Example: f(a) -> c and f(b) -> c give c -> {(f,1) -> [[a],[b]]}.
   */
  private def collectSignaturesByConst(constRewrites: ConstRewrites,
                                       nonARewrites: NonARewrites,
                                       aRewrites: ARewrites,
                                       acRewrites: ACRewrites): SignaturesByConst = {
    val signaturesByConst = collection.mutable.Map[Expr, Signatures]()
    // Partially applied getOrElseUpdate: nonASigs(c) returns the inner map for c, creating an
    // empty one first when c has none.
    val nonASigs = signaturesByConst.getOrElseUpdate(_: Expr, collection.mutable.Map())
    nonARewrites.rulesIter.foreach{ case (lhs, rhs) =>
      nonASigs(rhs).getOrElseUpdate((lhs.fct, lhs.termlist.length), ArrayBuffer()) += lhs.termlist
    }
    aRewrites.rulesIter.foreach {case (fct, rule) =>
      if (lengthLte(rule.rhs, 1)) {
        val rhs = if (rule.rhs.isEmpty) constRewrites.normalize(FctProps.neutralElt(fct).get) else rule.rhs.head
        signaturesByConst.getOrElseUpdate(rhs, collection.mutable.Map()).getOrElseUpdate((fct, rule.lhs.length), ArrayBuffer()) += rule.lhs
      }
    }
    acRewrites.rulesIter.foreach {case (fct, rule) =>
        if (lengthLte(rule.rhs, 1)) {
          val rhs = if (rule.rhs.isEmpty) constRewrites.normalize(FctProps.neutralElt(fct).get) else rule.rhs.head
          signaturesByConst.getOrElseUpdate(rhs, collection.mutable.Map()).getOrElseUpdate((fct, rule.lhs.length), ArrayBuffer()) += rule.lhs
        }
    }
    signaturesByConst
  }
  /**
   * Uses rules (c1 = c2) -> false. When one side is true or false, the other side is set to the
   * opposite truth value. Otherwise, for each function f with f(args1) = c1 and f(args2) = c2, the
   * argument lists cannot all be equal, so a consequence is queued. Example: f(a,b) = c1 and
   * f(d,e) = c2 give (a = d and b = e) = false.
   */
  private def generateInequalityCriticalPairs(signaturesByConst: SignaturesByConst,
                                              cc: MutableCongruence,
                                              todos: CongruenceTodos,
                                              constantsMap: ConstantsMap,
                                              order: ConstOrder,
                                              registerRule: Csimprule => Unit): Unit = {
    val normalFalse = cc.constRewrites.normalize(GlobalSig.false_op)
    val normalTrue = cc.constRewrites.normalize(GlobalSig.true_op)

    // Look for equations c1 = c2 that rewrite to false and derive consequences of c1 != c2.
    cc.nonARewrites.rulesIter.filter{case (lhs, rhs) => FctProps.isEquality(lhs.fct) && rhs == normalFalse}
      .foreach{ case (lhs, _) =>
        val (c1, c2) = (lhs.term1, lhs.term2)
        if (c1 == normalFalse) {
          if (c2 != normalTrue) todos.enqueueConstEq(c2, normalTrue)
        } else if (c1 == normalTrue) {
          if (c2 != normalFalse) todos.enqueueConstEq(c2, normalFalse)
        } else if (c2 == normalFalse) {
          todos.enqueueConstEq(c1, normalTrue)
        } else if (c2 == normalTrue) {
          todos.enqueueConstEq(c1, normalFalse)
        } else {
          val sigs1 = signaturesByConst.get(c1)
          val sigs2 = signaturesByConst.get(c2)
          if (sigs1.isDefined && sigs2.isDefined) {
            for((fct_arity, allArgs1) <- sigs1.get;
                args2 <- sigs2.get.getOrElse(fct_arity, List())) {
              // One argument: the single equation a1 = a2 is normalized and queued as false,
              // unless it already normalizes to false.
              if (fct_arity._2 <= 1) {
                for (args1 <- allArgs1) {
                  val eq = Ap(GlobalSig.eq_op(args1.head.typ), List(args1.head, args2.head))
                  val normalEq = cc.normalize(eq, order, registerRule)
                  if (normalEq != normalFalse) {
                    if (normalEq.app)
                      todos.enqueueNonAEq(normalEq.asInstanceOf[Ap], normalFalse)
                    else
                      todos.enqueueConstEq(normalEq, normalFalse)
                  }
                }
              } else {
                for (args1 <- allArgs1) {
                  val con = Ap(GlobalSig.and_op, Map2((l:Expr,r:Expr) => Ap(GlobalSig.eq_op(l.typ), List(l,r)), args1, args2))
                  // Several arguments: the conjunction of pairwise equalities is normalized at top
                  // level, so a remaining application is still an `and` whose conjuncts form the
                  // AC rule's left side.
                  val normalCon = normalizeWithNewConstants(con, toplevel=true, constantsMap, cc, todos, order, registerRule)
                  if (normalCon.app)
                    todos.enqueueACEq(GlobalSig.and_op, ACRewriteRule(normalCon.termlist, List(normalFalse)))
                  else if (normalCon != normalFalse)
                    todos.enqueueConstEq(normalCon, normalFalse)
                }
              }
            }
          }
        }
    }
  }
  /**
   * For an injective function that is not self-inverse, every argument list stored under one
   * constant must equal the first one position by position. Each differing pair is queued as a
   * constant equation, and the rule held in the operation's is_injective is passed to
   * registerRule. Example: f(a) = c and f(b) = c give a = b.
   */
  private def generateInjectivityCriticalPairs(signaturesByConst: SignaturesByConst,
                                               todos: CongruenceTodos,
                                               registerRule: Csimprule => Unit): Unit = {
    for ((_, sigs1) <- signaturesByConst;
         (fct_arity, allArgs) <- sigs1) {
      // Check injectivity.
      if (FctProps.isInjective(fct_arity._1) && !FctProps.isSelfInverse(fct_arity._1)) {
        val firstArgs = allArgs.head
        for (otherArgs <- allArgs.iterator.drop(1))
          zipForeach(firstArgs, otherArgs, (arg1: Expr, arg2: Expr) => {
            if (arg1 != arg2) {
              todos.enqueueConstEq(arg1, arg2)
              fct_arity._1.rawop.is_injective foreach(s => registerRule(s))
            } })
      }
    }
  }

  /**
   * Signatures are rebuilt from the current rules on each call, because merges since the last
   * round may have changed which applications share a constant.
   */
  private def generateCrossFunctionCriticalPairs(cc: MutableCongruence,
                                                 todos: CongruenceTodos,
                                                 constantsMap: ConstantsMap,
                                                 order: ConstOrder,
                                                 registerRule: Csimprule => Unit): Unit = {
    val signaturesByConst = collectSignaturesByConst(cc.constRewrites, cc.nonARewrites, cc.aRewrites, cc.acRewrites)
    generateInequalityCriticalPairs(signaturesByConst, cc, todos, constantsMap, order, registerRule)
    generateInjectivityCriticalPairs(signaturesByConst, todos, registerRule)
  }

  def buildFromCCEqs(ccEqs: Iterator[Expr],
             constantsMap: ConstantsMap,
             previousCC: Congruence = minimal,
             splitTopLevel: Boolean = enableCanonization,
                     order : ConstOrder,
                     registerRule: Csimprule => Unit): Congruence = {
    var cc = MutableCongruence.from(previousCC)
    val todos = splitEqs(ccEqs, constantsMap, cc, splitTopLevel, order, registerRule)
    val res = complete(cc, todos, constantsMap, order, registerRule)
    logCC("CC built")
    res
  }

  /**
   * Converts side conditions into equalities and builds with the constant order taken from
   * constantsMap.
   */
  def build(context: SideConds,
            constantsMap: ConstantsMap,
            previousCC: Congruence = minimal,
            splitTopLevel: Boolean = true,
            registerRule: Csimprule => Unit): Congruence = {
    val eqs = sideCondsToCCEqs(context)
    buildFromCCEqs(eqs, constantsMap, previousCC, splitTopLevel, ConstOrder.get(constantsMap), registerRule)
  }

  def mergeMany(baseCC: Congruence, ccs: Iterator[Congruence], constantsMap: ConstantsMap, registerRule: Csimprule => Unit): Congruence = {
    val todos = CongruenceTodos.empty
    val order = ConstOrder.get(constantsMap)
    for (otherCC <- ccs) {
      for ((c1, c2) <- otherCC.constRewrites.rulesIter) {
        todos.enqueueConstEq(c1, c2)
      }
      for ((c1, c2) <- otherCC.eliminatedXovs.rulesIter) {
        todos.enqueueConstEq(c1, c2)
      }
      for ((lhs, rhs) <- otherCC.nonARewrites.rulesIter) {
        todos.enqueueNonAEq(lhs, rhs)
      }
      for ((fct, rule) <- otherCC.acRewrites.rulesIter) {
        todos.enqueueACEq(fct, rule)
      }
      for ((fct, rule) <- otherCC.aRewrites.rulesIter) {
        todos.enqueueAEq(fct, rule)
      }
    }
    complete(baseCC, todos, constantsMap, order, registerRule)
  }
}

/**
 * Immutable result of building or merging; its methods never change it, and add and merge return
 * new congruences.
 */
case class Congruence(constRewrites: ConstRewrites,
                      nonARewrites: NonARewrites,
                      acRewrites: ACRewrites,
                      aRewrites: ARewrites,
                      eliminatedXovs: EliminatedXovs) extends CongruenceLike {

  /**
   * Works like the builder's normalization but stores no rules. A remaining application is only
   * mapped to its constant in constantsMap, and leaves first have eliminated variables
   * substituted, then are normalized by the constant rules.
   */
  private def normalizeWithNewConsts(expr: Expr, constantsMap: ConstantsMap, order: ConstOrder, registerRule: Csimprule => Unit): Expr = {
    if (expr.app) {
      val fct = normalizeWithNewConsts(expr.fct, constantsMap, order, registerRule)
      val termlist =
        if (FctProps.isAssociative(fct))
          Utils.flattenFctInTermlist(expr.fct.asInstanceOf[InstOp], expr.termlist, registerRule)
        else
          expr.termlist
      val normalTermlist = termlist.map(t => normalizeWithNewConsts(t, constantsMap, order, registerRule))
      if (FctProps.isAssociative(fct) && FctProps.isCommutative(fct)) {
        val normalized = acRewrites.normalize(fct, normalTermlist, constRewrites, order, registerRule)
        if (normalized.app)
          constantsMap.entryForFlatAp(normalized.asInstanceOf[Ap]).ccConstant
        else normalized
      } else if (FctProps.isAssociative(fct)) {
        val normalized = aRewrites.normalize(fct, normalTermlist, constRewrites, registerRule)
        if (normalized.app)
          constantsMap.entryForFlatAp(normalized.asInstanceOf[Ap]).ccConstant
        else normalized
      } else {
        val normalized = nonARewrites.normalize(new Ap(fct, normalTermlist), constRewrites, order, registerRule)
        if (normalized.app)
          constantsMap.entryForFlatAp(normalized.asInstanceOf[Ap]).ccConstant
        else normalized
      }
    } else
      eliminatedXovs.substitute(expr, constantsMap) match {
        case ex => constRewrites.normalize(ex)
      }
  }

  /**
   * Both expressions are normalized with the same order and compared by equality.
   */
  def isCongruent(expr1: Expr, expr2: Expr, order : ConstOrder, registerRule: Csimprule => Unit): Boolean = {
    normalize(expr1, order, registerRule) == normalize(expr2, order, registerRule)
  }

  /**
   * Returns false iff we know for sure that this congruence is inconsistent
   */
  def isConsistent: Boolean = {
    constRewrites.normalize(GlobalSig.true_op) != constRewrites.normalize(GlobalSig.false_op)
  }
  
  /**
   * An inconsistent congruence proves any side condition, so the check returns true at once.
   * Otherwise antecedent equations must have congruent sides, antecedent predicates must be
   * congruent to true, and succedent equations and predicates must be congruent to false.
   */
  def checkSideConds(sideConds: SideConds, constantsMap: ConstantsMap, registerRule: Csimprule => Unit): Boolean = {
    if(!isConsistent)
      return true
    val order = ConstOrder.get(constantsMap)
    sideConds.anteq.forall(eq => isCongruent(eq.term1, eq.term2, order, registerRule)) &&
    sideConds.antpred.forall(pred => isCongruent(pred, GlobalSig.true_op, order, registerRule)) &&
    sideConds.suceq.forall(eq => isCongruent(eq, GlobalSig.false_op, order, registerRule)) &&
    sideConds.sucpred.forall(pred => isCongruent(pred, GlobalSig.false_op, order, registerRule))
  }
  
  /**
   * Builds on this congruence as the previous one, so existing rules are kept and the new
   * conditions are completed against them.
   */
  def add(conds: SideConds, constantsMap: ConstantsMap, splitTopLevel: Boolean = true, registerRule: Csimprule => Unit): Congruence = {
    Congruence.build(conds, constantsMap, this, splitTopLevel, registerRule)
  }

  /**
   * Counts rules in the four rewrite systems; eliminated variables are not included.
   */
  def size: Int = {
    constRewrites.size + nonARewrites.size + aRewrites.size + acRewrites.size
  }
  /**
   * Queues other's eliminated variables as eliminations and its remaining rules as equations, then
   * completes starting from this congruence.
   */
  private def _merge(other: Congruence, constantsMap: ConstantsMap, order: ConstOrder, registerRule: Csimprule => Unit): Congruence = {
    val todos = CongruenceTodos.empty
    other.eliminatedXovs.rulesIter.foreach(it => {
      todos.enqueueEliminateXov(it._1, it._2)
    })
    other.constRewrites.rulesIter.foreach(it => {
      todos.enqueueConstEq(it._1, it._2)
    })
    other.nonARewrites.rulesIter.foreach(it => {
      todos.enqueueNonAEq(it._1, it._2)
    })
    other.acRewrites.rulesIter.foreach(it => {
      todos.enqueueACEq(it._1, it._2)
    })
    other.aRewrites.rulesIter.foreach(it => {
      todos.enqueueAEq(it._1, it._2)
    })

    Congruence.complete(this, todos, constantsMap, order, registerRule)
  }
  /**
   * The larger congruence becomes the base, so only the smaller one's rules are queued again.
   * Example: sizes 3 and 10 mean this(3) is merged into other(10).
   */
  def merge(other: Congruence, constantsMap: ConstantsMap, registerRule: Csimprule => Unit): Congruence = {
    if (this.size < other.size)
      other._merge(this, constantsMap, ConstOrder.get(constantsMap), registerRule)
    else
      _merge(other, constantsMap, ConstOrder.get(constantsMap), registerRule)
  }

  /**
   * Normalizes to a constant or a term over constants, then translates constants back into the
   * terms they stand for in constantsMap.
   */
  def canonical(expr: Expr, constantsMap: ConstantsMap, registerRule: Csimprule => Unit): Expr = {
    constantsMap.translateBack(normalizeWithNewConsts(expr, constantsMap, ConstOrder.get(constantsMap), registerRule))
  }
}
