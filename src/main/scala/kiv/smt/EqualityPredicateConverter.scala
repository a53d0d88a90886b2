/*
 * Rewrites formulas for SMT export so that each equality operator becomes a predicate op '== of
 * the same type, and adds one axiom per newly introduced predicate equating it with equality. Two
 * shared mutable sets track predicates, one for the whole run and one for the current base or
 * goal, so calls must not interleave.
 */
package kiv.smt

import kiv.expr._
import kiv.expr.FormulaPattern.{Eq, Equiv}
import kiv.lemmabase.{Lemmabase, Lemmainfo0}
import kiv.lemmabase.SpeclemmabaseList._
import kiv.proof.TreeConstrs
import kiv.signature.GlobalSig

import scala.collection.mutable

object EqualityPredicateConverter {
  /**
   * Every predicate introduced since the last clear; the spec overload exports these as
   * uninterpreted ops.
   */
  val predicateSet: mutable.Set[Op] = scala.collection.mutable.Set[Op]()

  /**
   * Predicates first seen in the current base or goal; only these get an equivalence axiom there.
   */
  val newPredicateSet: mutable.Set[Op] = scala.collection.mutable.Set[Op]()

  def apply(spec: ExportSpec) : ExportSpec = {
    predicateSet.clear()
    newPredicateSet.clear()
    val newSpecbases = spec.allspecbases.mapBases(replaceEqs _)
    val newSpec = spec.copy(allspecbases = newSpecbases)
    val finalSpec = newSpec

    finalSpec.copy(uninterpretedOps = finalSpec.uninterpretedOps ++ predicateSet)
  }

  private def predicateSorts: collection.Set[TyCo] = {
    predicateSet.map(op => op.typ.typelist(0).tyco)
  }

  private def replaceEqs(base: Lemmabase) : Lemmabase = {
    newPredicateSet.clear()
    // Rewriting fills newPredicateSet, so axiom generation must follow it; a predicate met in an
    // earlier base gets no axiom here.
    val newBase = base.mapBase(_.applySeqandSMTInfo(replaceEq))
    val finalBase = generateEquiv(newBase)
    newPredicateSet.clear()
    finalBase
  }

  private def generateEquiv(base: Lemmabase) : Lemmabase = {
    val equivAxioms = newPredicateSet.map(generateEquivForPredicate)
    base.copy(thelemmas = equivAxioms.toList ::: base.thelemmas)
  }

  def apply(goalState: GoalTransformationState) : GoalTransformationState = {
    // Emptying predicateSet makes every predicate in the goal count as new, so the goal gets all
    // its axioms; the old set is restored afterwards.
    val oldPredicateSet = predicateSet.clone()
    predicateSet.clear()
    newPredicateSet.clear()
    val newSequent = goalState.goal.mapFmas(replaceEq)
    val newOps = goalState.ops ++ newPredicateSet
    val newAxioms = newPredicateSet.map(generateEquivForPredicate).toList ::: goalState.axioms
    predicateSet.clear()
    predicateSet ++= oldPredicateSet
    newPredicateSet.clear()
    goalState.copy(goal = newSequent, ops = newOps, axioms = newAxioms)
  }

  private def equalityPred(typ: Type) : InstOp = {
    Op('==, typ, 5, None).toInstOp
  }

  private def equalityPredOp(typ: Type) : Op = {
    Op('==, typ, 5, None)
  }

  private def generateEquivForPredicate(op: Op) : Lemmainfo0 = {
    // Both variables take the equality's first argument type, so for equality on some sort s the
    // axiom reads f == g ↔ f = g with f and g of sort s.
    val fXov = Xov('f, op.typ.typelist(0), false)
    val gXov = Xov('g, op.typ.typelist(0), false)
    val rhs = Eq(fXov, gXov)
    val lhs = ExprConstrs.mkopap(op, List(fXov,gXov))

    val succedent = Equiv(lhs, rhs)
    ToolBox.create_smt_linfo("predeq " + op.typ.typelist(0).toString(), TreeConstrs.mkseq(Nil, List(succedent)))
  }

  def replaceEq(e: Expr) : Expr = {
    // replaces every equality operator by a predicate op specific to its type
    def replaceFun: PartialFunction[Expr, Expr] = {
        case op : InstOp if GlobalSig.eq_rop == op.rawop =>
          val op4 = equalityPredOp(op.typ)
          if(predicateSet.contains(op4)) {
            // predicate already replaced
          } else {
            newPredicateSet.add(op4)
            predicateSet.add(op4)
          }
          op4.toInstOp
    }
    ToolBox.replaceHOL(e, replaceFun)
  }

}
