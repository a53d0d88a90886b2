package kiv.rewrite

import kiv.expr.{Expr, Xov}
import kiv.simplifier.Csimprule
import kiv.util.{KivType, Primitive, Typeerror}

/**
 * A rule stored in the discrimination net: its side conditions (split by kind), further
 * conditions, the rule it stems from, and its extra variables (those not bound by matching the
 * left side, which the side conditions must instantiate).
 */
abstract class Anysimpl extends KivType {
  def sideConds: SideConds
  def conditionlist: List[Expr]
  def csimprule: Csimprule
  def extravarlist: List[Xov]
  /** The variables of the rule and the variables they are renamed to in the net. */
  def varlist: List[Xov] = Nil
  def renlist: List[Xov] = Nil
  /** The AC-subterms of the left side. */
  def acargs: List[Expr] = Nil
  def toponlyp: Boolean = false
  def forbiddenextravarsinst: Option[List[Expr]] = None
  def cyclicmatch: Option[(List[(Xov, Expr)], Boolean)] = None
  def predsimplfma: Expr = throw Typeerror(List(simpleClassName + ".predsimplfma undefined"))
  def predcomplexfma: Expr = throw Typeerror(List(simpleClassName + ".predcomplexfma undefined"))
  def forwardfma: Expr = throw Typeerror(List(simpleClassName + ".forwardfma undefined"))

  /** The rule as stored at a leaf of the net: with its variables, their slot variables and AC arguments. */
  def setNetinfo(vars: List[Xov], rens: List[Xov], acs: List[Expr]): Anysimpl

  /**
   * The side conditions that mention an extra variable (found by AC matching against the
   * sequent), and the others (decided on their instance, e.g. by congruence closure).
   */
  lazy val splitSideConds: (SideConds, SideConds) = {
    def hasextra(phi: Expr) = !Primitive.disjoint_eq(phi.free, extravarlist)
    def part(l: List[Expr]) = l.partition(hasextra)
    val (ae1, ae2) = part(sideConds.anteq)
    val (ap1, ap2) = part(sideConds.antpred)
    val (se1, se2) = part(sideConds.suceq)
    val (sp1, sp2) = part(sideConds.sucpred)
    (SideConds(ae1, ap1, se1, sp1), SideConds(ae2, ap2, se2, sp2))
  }
}

/**
 * A rewrite rule predcomplexfma -> predsimplfma (a term or formula), with the variables of the
 * rule, their renaming in the net, the AC arguments of the left side, whether it applies at the
 * top only, whether it has extra variables, their forbidden instance (the one that reproduces the
 * left side) and the cyclic match of left against right side.
 */
case class Predsimpl(sideConds: SideConds,
                     conditionlist: List[Expr],
                     override val predcomplexfma: Expr,
                     override val predsimplfma: Expr,
                     override val toponlyp: Boolean,
                     override val varlist: List[Xov],
                     override val renlist: List[Xov],
                     override val acargs: List[Expr],
                     csimprule: Csimprule,
                     extravarlist: List[Xov],
                     hasExtraVars: Boolean,
                     override val forbiddenextravarsinst: Option[List[Expr]],
                     override val cyclicmatch: Option[(List[(Xov, Expr)], Boolean)]) extends Anysimpl {
  def setNetinfo(vars: List[Xov], rens: List[Xov], acs: List[Expr]): Anysimpl = copy(varlist = vars, renlist = rens, acargs = acs)
}

/** A forward rule: when it matches, forwardfma is added to the sequent. */
case class Forwardsimplrule(sideConds: SideConds,
                        conditionlist: List[Expr],
                        override val forwardfma: Expr,
                        csimprule: Csimprule,
                        extravarlist: List[Xov],
                        override val varlist: List[Xov] = Nil,
                        override val renlist: List[Xov] = Nil,
                        override val acargs: List[Expr] = Nil) extends Anysimpl {
  def setNetinfo(vars: List[Xov], rens: List[Xov], acs: List[Expr]): Anysimpl = copy(varlist = vars, renlist = rens, acargs = acs)
}
