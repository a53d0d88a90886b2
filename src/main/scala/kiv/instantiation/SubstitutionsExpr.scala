/*
 * Breaks a formula into normalized literals for the instantiation search. fma_to_cl and
 * negfma_to_cl flatten a formula in positive or negated position into one literal list.
 * fma_to_clauses and negfma_to_clauses build lists of such lists on top of them, and every literal
 * that is not split further passes through natint_normalize.
 */
package kiv.instantiation

import kiv.expr._
 
import Substitutions._

trait SubstitutionsExpr {
  self: Expr =>

// fma_to_cl und negfma_to_cl not tail recursive!


  def fma_to_cl : List[Expr] = {
    if(negp) negate_cl(fma.negfma_to_cl)
    else if(conp) fma1.fma_to_cl ::: fma2.fma_to_cl 
    else List(natint_normalize(this))
  }

  def negfma_to_cl: List[Expr] = {
    if(negp) negate_cl(fma.fma_to_cl)
    else if(impp) negate_cl(fma1.fma_to_cl) ::: fma2.negfma_to_cl 
    else if(disp) fma1.negfma_to_cl ::: fma2.negfma_to_cl 
    else List(natint_normalize(this))
  }

  /**
   * A conjunction yields one inner list while a disjunction concatenates the outer lists, so p & q
   * gives one list holding both normalized literals and p | q gives two one-literal lists.
   */
  def fma_to_clauses  : List[List[Expr]] = {
    if(negp) negate_clauses(fma.negfma_to_clauses)
    else if (conp) List(fma1.fma_to_cl ::: fma2.fma_to_cl)
    else if (impp) negate_clauses(fma1.negfma_to_clauses) ::: fma2.fma_to_clauses
    else if (disp)  fma1.fma_to_clauses ::: fma2.fma_to_clauses
    else if (equivp) 
         // With considerEquivalencesAsEquations set, an equivalence stays a single literal;
         // otherwise it splits into two inner lists.
         if(considerEquivalencesAsEquations) List(List(natint_normalize(this)))
         else List(fma1.fma_to_cl ::: fma2.fma_to_cl, 
                   negate_cl(fma1.negfma_to_cl) ::: negate_cl(fma2.negfma_to_cl))
    else List(List(natint_normalize(this)))
  }  

  def negfma_to_clauses : List[List[Expr]] = {

    if(negp) negate_clauses(fma.fma_to_clauses)
    else if(conp) fma1.negfma_to_clauses ::: fma2.negfma_to_clauses
    else if(impp) List(negate_cl(fma1.fma_to_cl) ::: fma2.negfma_to_cl)
    else if(disp) List(fma1.negfma_to_cl ::: fma2.negfma_to_cl)
    else if(equivp) 
         if(considerEquivalencesAsEquations) List(List(natint_normalize(this)))
         else List(negate_cl(fma1.fma_to_cl) ::: fma2.negfma_to_cl,
                   negate_cl(fma2.fma_to_cl) ::: fma1.negfma_to_cl)
    else List(List(natint_normalize(this)))
  }

  
  def calc_equiv  = 
    if (equivp) fma1.calc_value  + fma2.calc_value
    else 0

}
