package kiv.heuristic

import kiv.expr.{Expr, Xov}

/** Syntactic matching of terms whose variables are bound at quantifier levels. */
object Predlogic {

  /**
   * How a variable or constant of a term takes part in matching, given the quantified variables
   * with their levels: 1 for a variable quantified at a level (it matches anything), 0 for one
   * quantified at level 0 (the wrong level: it matches nothing), 2 for anything else (it must be
   * identical).
   */
  def quant_type(term: Expr, quant: List[(Xov, Int)]): Int =
    if (!term.xovp) 2
    else quant.find(_._1 == term) match {
      case Some((_, level)) => if (level == 0) 0 else 1
      case None => 2
    }

  /** Whether the argument lists match pairwise. */
  def flop_match_termstar(patterns: List[Expr], pattern_quant: List[(Xov, Int)],
                          terms: List[Expr], formula_quant: List[(Xov, Int)]): Boolean =
    patterns.length == terms.length &&
      patterns.zip(terms).forall(pt => pt._1.flop_match_term(pattern_quant, pt._2, formula_quant))
}
