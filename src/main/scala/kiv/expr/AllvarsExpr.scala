/*
 * Collects every variable occurring in an expression, bound or not, by matching on the expression
 * form and passing an accumulator list into each subterm's allvrs. Quantifier, lambda and
 * Varprogexpr binders are adjoined before their bodies are walked, program-modal forms walk the
 * program, the formula and the exception specifications, and temporal operators just recurse.
 * allvars caches the result for an empty start list; allvarsSet exposes only the symbols.
 */
package kiv.expr

import kiv.util._

/*--------------------------------------------- All variables of expressions ---------------------------------------------*/
trait AllvarsExpr  {

  self: Expr  =>

  def allvrs(vars: List[Xov]): List[Xov] = self match {
    case InstOp(_, _) => vars
    case v@Xov(_, _, _) => Primitive.adjoin_eq(v, vars)
    case Ap(_, _) =>
      apexprs.foldLeft(vars)((vl, term) => term.allvrs(vl))
    // Bound variables are adjoined one by one before the body, so for All([x], p(x, y)) x is
    // adjoined first and the body then contributes y.
    case All(vl, fma) => fma.allvrs(vl.foldLeft(vars)((acc, v) => Primitive.adjoin_eq(v, acc)))
    case Ex(vl, fma) => fma.allvrs(vl.foldLeft(vars)((acc, v) => Primitive.adjoin_eq(v, acc)))
    case Lambda(vl, lambdaexpr) => lambdaexpr.allvrs(vl.foldLeft(vars)((acc, v) => Primitive.adjoin_eq(v, acc)))
    case Boxe(prog, fma, exceptions) =>
      val vars0 = fma.allvrs(prog.allvrs(vars))
      Allvars.exceptions_allvrs(vars0, exceptions) //special treatment of exceptions
    case Diae(prog, fma, exceptions) =>
      val vars0 = fma.allvrs(prog.allvrs(vars))
      Allvars.exceptions_allvrs(vars0, exceptions) //special treatment of exceptions
    case Sdiae(prog, fma, exceptions) =>
        val vars0 = fma.allvrs(prog.allvrs(vars))
        Allvars.exceptions_allvrs(vars0, exceptions) //special treatment of exceptions
    case rgbox: Rgbox0 =>
      // Rely-guarantee boxes walk binders, rely, guarantee and invariant, then the program, then
      // the formula; the diamond form also walks run before prog.
      val vars0 = rgbox.inv.allvrs(rgbox.guar.allvrs(rgbox.rely.allvrs(rgbox.vl.foldLeft(vars)((acc, v) => Primitive.adjoin_eq(v, acc)))))
      val vars1 = rgbox.prog.allvrs(vars0)
      rgbox.fma.allvrs(vars1)
    case rgdia: Rgdia0 =>
      val vars0 = rgdia.inv.allvrs(rgdia.guar.allvrs(rgdia.rely.allvrs(rgdia.vl.foldLeft(vars)((acc, v) => Primitive.adjoin_eq(v, acc)))))
      val vars1 = rgdia.prog.allvrs(rgdia.run.allvrs(vars0))
      rgdia.fma.allvrs(vars1)
    case Laststep               => vars
    case LastExc(_)             => vars
    case Prime(vari)            => vari.allvrs(vars)
    case Dprime(vari)           => vari.allvrs(vars)
    case Alw(fma)               => fma.allvrs(vars)
    case Star(fma)              => fma.allvrs(vars)
    case Ev(fma)                => fma.allvrs(vars)
    case Until(fma1, fma2)    => fma2.allvrs(fma1.allvrs(vars))
    // Unless and Sustains walk the second operand first, unlike Until and Tlprefix.
    case Unless(fma1, fma2)   => fma1.allvrs(fma2.allvrs(vars))
    case Sustains(fma1, fma2) => fma1.allvrs(fma2.allvrs(vars))
    case Snx(fma)               => fma.allvrs(vars)
    case Wnx(fma)               => fma.allvrs(vars)
    case Tlprefix(fma1,fma2)  => fma2.allvrs(fma1.allvrs(vars))
    case Pall(fma)              => fma.allvrs(vars)
    case Pex(fma)               => fma.allvrs(vars)
    case Numexpr(numexpr)       => numexpr.allvrs(vars)
    case Blocked                => vars
    case Varprogexpr(vl, prog)  =>  prog.allvrs(vl.foldLeft(vars)((acc, v) => Primitive.adjoin_eq(v, acc)))
    case OldXov(vari)            => vari.allvrs(vars) }

  lazy val allvars: List[Xov] = Destrfuns.nreverse(allvrs(Nil))

  /**
   * Not cached: each call runs a new allvrs over Nil and fills a fresh set.
   */
  def allvarsSet: collection.mutable.HashSet[Symbol]  = {
    val hs = new collection.mutable.HashSet[Symbol]()
    self.allvrs(Nil).foreach(x=>hs += x.xovsym)
    hs
  }
}
