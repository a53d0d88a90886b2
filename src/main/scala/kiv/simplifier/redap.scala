package kiv.simplifier

import kiv.expr._
import kiv.util.Basicfuns._
import kiv.util._
import kiv.printer.Prettyprint._

/* Defined
   mkredapIntern(fct:Expr, args:List[Expr]): (Expr, Boolean)
   A lambda expression (fct) is applied to a list of expressions.
   If fct is of the form \ x . l, then the lambda expression is reduced by the substitution
   of x by the expressions of the argument list.
   If fct is a mod expression, an if expression is created. The mod function takes all modified
   variables, these are equated with the arguments given to the function. An if expression with
   test : the equation created and then- and else-part modified function and non modified expression
   is returned.
   Otherwise the simple ap expression is returned.
*/

object redap {

def mkredapIntern(fct:Expr, args:List[Expr]): (Expr, Boolean) =
   if(fct.lambdap)
     // A lambda is reduced only when every bound variable gets exactly one argument. Partial
     // application is rejected.
     if(fct.vl.length!=args.length) throw Typeerror(List("Internal error: Illegal argument length in mkredapIntern"))
     else (fct.lambdaexpr.subst_expr_reduce(fct.vl, args, true, false), true)
   else if(fct.modfunp) {
       val termli=fct.termlist
       // The term list holds the base function, one term per argument and the new value, so two
       // arguments need four terms.
       if(termli.length != args.length + 2) print_error_anyfail(lformat("PPL:modified function application ~A is illegal", Ap(fct, args)))
       else
           (FormulaPattern.Ite(Exprfuns.mk_raw_con_equation(termli.init.tail,args),
               termli.last,
               mkredapIntern(termli.head, args)._1),
               true)
   }
   else (Ap(fct, args), false)

}
