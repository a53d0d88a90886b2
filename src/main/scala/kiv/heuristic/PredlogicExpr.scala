package kiv.heuristic

import kiv.expr.{Expr, PExpr, Xov}
//---------------------

import Predlogic._

trait PredlogicExpr {
  this: Expr =>

  // PART OF THE SYNTACTIC MATCHING
  // match a (possibly quantified) term

  def flop_match_term(pattern_quant : List[(Xov, Int)], formula_term : Expr, formula_quant : List[(Xov, Int)]) : Boolean = {
      if ((xovp || constp) && (formula_term.xovp || formula_term.constp)) {
        val pattern_quant_type = quant_type(this, pattern_quant)
        val formula_quant_type = quant_type(formula_term, formula_quant)

        // When neither side is at the wrong level or a quantified variable, they must be
        // identical.
        if (pattern_quant_type == 0 || formula_quant_type == 0)
          false //node globally at the wrong quantifier level
        else if (pattern_quant_type == 1 || formula_quant_type == 1)
          true //quant var can match anything
        else
          this == formula_term
      }
      else if (formula_term.xovp || formula_term.constp)
      { quant_type(formula_term, formula_quant) == 1 } //same as above for the case that we match against formulas.
      else if (xovp || constp)
      { quant_type(this, pattern_quant) == 1 }
      else
            // no wildcards involved, so compare the functor and the arguments (recursion)
      if (this.asInstanceOf[PExpr].fct == formula_term.fct)
           // Arguments are compared pairwise only once the functors agree.
           Predlogic.flop_match_termstar(this.asInstanceOf[PExpr].termlist, pattern_quant, formula_term.termlist,
              formula_quant)
      else false //wrong functor
  }
}
