package kiv.heuristic

import kiv.expr.{Expr, Xov}
import kiv.instantiation.Substlist
import kiv.proof.{Goalinfo, Tree, Treepath}
import kiv.simplifier.Csimprule
import kiv.util.{KivType, Typeerror}

/**
 * A heuristic info of one goal, stored in its Goalinfo by name. Each accessor throws Typeerror
 * unless the kind that holds it overrides it.
 */
abstract class Lheuinfo extends KivType {
  def oldstatevars: List[Xov] = throw Typeerror(List(simpleClassName + ".oldstatevars undefined"))
  def cutfmalist: List[Expr] = throw Typeerror(List(simpleClassName + ".cutfmalist undefined"))
  def thelquantinfo: List[(Expr, List[List[Expr]])] = throw Typeerror(List(simpleClassName + ".thelquantinfo undefined"))
  def cutvarlist: List[(Xov, List[Expr])] = throw Typeerror(List(simpleClassName + ".cutvarlist undefined"))
  def thelvdindinfo: List[(List[Int], List[(Expr, Substlist)])] = throw Typeerror(List(simpleClassName + ".thelvdindinfo undefined"))
  def lreplayheuinfop: Boolean = false
  def lreplaytreepath: Treepath = throw Typeerror(List(simpleClassName + ".lreplaytreepath undefined"))
  def lplsimpinfo_to_pl_simplify_result: (Tree, List[Csimprule], Goalinfo, List[Expr], List[Expr]) =
    throw Typeerror(List(simpleClassName + ".lplsimpinfo_to_pl_simplify_result undefined"))
}

/** Formulas: cut formulas ("cut"), forward formulas ("forward"), unfolded terms ("PLUnfold"), dropped equations ("dropeqs"). */
case class Lcutinfo(override val cutfmalist: List[Expr]) extends Lheuinfo

/** The instances used so far for each formula (quantifier or lemma). */
case class Lquantinfo(override val thelquantinfo: List[(Expr, List[List[Expr]])]) extends Lheuinfo

/** For each variable a constructor cut was made on, the constructors used. */
case class Lcntexinfo(override val cutvarlist: List[(Xov, List[Expr])]) extends Lheuinfo

/** A flag ("induction": induction was applied; "preferant": prefer the antecedent). */
case class Linductioninfo(theflag: Boolean) extends Lheuinfo

/** For each proof path, the visible-part induction hypotheses applied with their substitutions. */
case class Lvdindinfo(override val thelvdindinfo: List[(List[Int], List[(Expr, Substlist)])]) extends Lheuinfo

/** Two flags: whether the simplifier and whether the predicate-logic test are to be used on the goal. */
case class Lsimpheuinfo(simpflag: Boolean, predtestflag: Boolean) extends Lheuinfo

/** A name (e.g. the last rule applied). */
case class Lnameheuinfo(thename: String) extends Lheuinfo

/** Rewrite candidates of the constructor cut heuristic: terms and the lemmas already used. */
case class Lrewriteinfo(rewriteterms: List[Expr], rewritelemmas: List[String]) extends Lheuinfo
