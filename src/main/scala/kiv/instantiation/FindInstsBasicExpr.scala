/*
 * Scores formulas for the instantiation heuristics by their shape. Plain formulas are weighed by
 * application arity and term nesting, restrictions by their value parameters, and program formulas
 * by the program's own value. It also turns box formulas into diamonds.
 */
package kiv.instantiation
 

import kiv.expr._
import kiv.expr.ExprConstrs._
import kiv.expr.FormulaFct._
import kiv.expr.Exprfuns._

   
trait FindInstsBasicExpr { this : Expr => 
   
   /**
    * A negated box ¬[p]φ becomes <p>¬φ, and a plain [p]φ becomes ¬<p>¬φ; the exception formulas
    * are negated along with the postcondition.
    */
   def box_to_dia = {
    val posfma = if (negp) fma else this
    val formula = posfma.fma
    val negexceptions = posfma.exceptions map (ex => ex match {
        case DefaultExceptionSpecification (pfma) => DefaultExceptionSpecification (mk_t_f_neg(pfma))
        case OpExceptionSpecification (op, pfma) => OpExceptionSpecification (op, mk_t_f_neg(pfma))
    })
    val diafma = mkdia(posfma.prog, mk_t_f_neg(formula), negexceptions)
    if (negp) diafma else mkneg(diafma)
  }

   
   /**
    * Gives 0 for a non-function term, 1 for a function term whose arguments are all non-function
    * terms, and 2 for a nested one.
    */
   def termvalue = if (!fcttermp) 0 else if (termlist.exists(_.fcttermp)) 2 else 1

  /**
   * Example: an application of a non-lambda to one argument group (f(x), y) gives 0 + 0 + 1 + 2,
   * that is 3.
   */
  def calc_value_plfma: Int =
    if (negp) fma.calc_value_plfma else
    if (app) {
      val (fc, args) = split_ap
      val flatargs = args.flatten
      val len = flatargs.length
      (args.length-1)*2 +  (if (fc.lambdap) 2 else 0) +
        (flatargs.foldLeft(0)((res, x) => res + x.termvalue)) +
        (if (len < 3) 2 else if (len < 5) 3 else 4)
    } else if (opp) 2 else if (allp||exp) 4 else 3

  def calc_value_restriction = prog.apl.avalueparamsAsExprs.foldLeft(4)((res, x) => res + 1 + x.termvalue)

  /**
   * Formulas that are none of these kinds get the fixed value 10.
   */
  def calc_value = 	if (plfmap) {calc_value_plfma} else
    if (is_restriction_fma) {calc_value_restriction} else {
      if ((WPFmap)) prog.calc_prog_value else {
        if (negp && fma.WPFmap) fma.prog.calc_prog_value else {
          10}}}
 
}
