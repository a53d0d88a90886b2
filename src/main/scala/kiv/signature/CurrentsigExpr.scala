/*
 * Adds every symbol an expression mentions to a signature by structural recursion. It covers
 * variables with their types, operations through their own cursig, programs, exception
 * specifications, and the bound variable lists of quantifiers, modal and temporal formulas. Nested
 * calls pass one accumulator through each subpart, and cursig_adjoin mutates it in place.
 */
package kiv.signature

import kiv.expr._

trait CurrentsigExpr {
  self : Expr =>

  def cursig(sht : Currentsig) : Currentsig = self match {
    case InstOp(op, _) => op.cursig(sht)
    // The variable is added as itself, then its type's constructors are added; the companion also
    // indexes its prefixvar.
    case Xov(vsym, ty, _) => ty.cursig(Currentsig.cursig_adjoin(vsym, self.asInstanceOf[Xov], sht))
    case Ap(_, _) => Currentsig.cursig_list((x : Expr, cs : Currentsig) => x.cursig(cs), this.apexprs, sht)
    // For binders the body is visited first and then the bound variables, so bound variables also
    // become entries.
    case All(vl1, fma1) => Currentsig.cursig_list((x : Expr, cs : Currentsig) => x.cursig(cs), vl1, fma1.cursig(sht))
    case Ex(vl1, fma1) => Currentsig.cursig_list((x : Expr, cs : Currentsig) => x.cursig(cs), vl1, fma1.cursig(sht))
    case Lambda(vl1, lambdaexpr1) => Currentsig.cursig_list((x : Expr, cs : Currentsig) => x.cursig(cs), vl1, lambdaexpr1.cursig(sht))
    // Exception specifications are visited first, then the formula, then the program.
    case Boxe(prog1, fma1, exceptions) => prog1.cursig(fma1.cursig(Currentsig.cursig_list((x:ExceptionSpecification, cs:Currentsig) => x.cursig (cs), exceptions, sht)))
    case Diae(prog1 ,fma1, exceptions) => prog1.cursig(fma1.cursig(Currentsig.cursig_list((x:ExceptionSpecification, cs:Currentsig) => x.cursig (cs), exceptions, sht)))
    case Sdiae(prog1 ,fma1, exceptions) => prog1.cursig(fma1.cursig(Currentsig.cursig_list((x:ExceptionSpecification, cs:Currentsig) => x.cursig (cs), exceptions, sht)))
    case Rgbox0(vl1, rely1, guar1, inv1, prog1, fma1, exceptions) =>
      Currentsig.cursig_list((x : Expr, cs : Currentsig) => x.cursig(cs), vl1, rely1.cursig(guar1.cursig(inv1.cursig(prog1.cursig(fma1.cursig(
        Currentsig.cursig_list((x:ExceptionSpecification, cs:Currentsig) => x.cursig (cs), exceptions, sht)))))))
    case Rgdia0(vl1, rely1, guar1, inv1, run1, prog1, fma1, exceptions) =>
      Currentsig.cursig_list((x : Expr, cs : Currentsig) => x.cursig(cs), vl1, rely1.cursig(guar1.cursig(inv1.cursig(
        run1.cursig(prog1.cursig(fma1.cursig(Currentsig.cursig_list((x:ExceptionSpecification, cs:Currentsig) => x.cursig (cs), exceptions, sht))))))))
    case Laststep => sht
    // Adds the exception operation through its own cursig, then walks its type.
    case LastExc(Some(op)) => op.typ.cursig(op.cursig(sht))
    case LastExc(_) => sht
    case Prime(vari) => vari.cursig(sht)
    case Dprime(vari) => vari.cursig(sht)
    case Alw(fma) => fma.cursig(sht)
    case Star(fma) => fma.cursig(sht)
    case Ev(fma) => fma.cursig(sht)
    case until: Until => until.fma1.cursig(until.fma2.cursig(sht))
    case unless: Unless => unless.fma1.cursig(unless.fma2.cursig(sht))
    case sustains: Sustains => sustains.fma1.cursig(sustains.fma2.cursig(sht))
    case Snx(fma) => fma.cursig(sht)
    case Wnx(fma) => fma.cursig(sht)
    case tlprefix: Tlprefix => tlprefix.fma1.cursig(tlprefix.fma2.cursig(sht))
    case Pall(fma)  => fma.cursig(sht)
    case pex: Pex  => pex.fma.cursig(sht)
    case Numexpr(numexpr) => numexpr.cursig(sht)
    case Blocked => sht
    case Varprogexpr(vl, prog) => Currentsig.cursig_list((x: Expr, cs: Currentsig) => x.cursig(cs), vl, prog.cursig(sht))
    case OldXov(vari) => vari.cursig(sht)
 }

  /**
   * Starts from a fresh empty signature, so the result holds only this expression's non-predefined
   * symbols.
   */
  def currentsig : Currentsig = this.cursig(Currentsig.empty_currentsig)
}
