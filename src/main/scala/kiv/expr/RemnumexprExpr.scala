/*
 * Walks an expression tree and replaces each Numexpr it reaches by its content, recursing through
 * applications, binders, program formulas, rely-guarantee formulas and temporal operators. Leaf
 * forms such as variables, instances, primes, Laststep and Blocked come back unchanged. Ap and
 * Varprogexpr reuse the original node when no child changed. The other composite cases pass their
 * rewritten parts to the node's own constructor method with no identity check.
 */
package kiv.expr

import kiv.util.Primitive

trait RemnumexprExpr { this: Expr =>

def remnumexpr : Expr = this match {
    case Xov(_,_,_) => this
    case InstOp(_,_) => this
  case Ap(fct,termlist) => {
    val apxprs = fct :: termlist
    // The function and its arguments are mapped as one list, and head and tail split them apart
    // again. The whole Ap is kept when that list comes back as the identical object.
    val stermlist = Primitive.smapcar((_: Expr).remnumexpr, apxprs)
    if (apxprs eq stermlist) this else Ap(stermlist.head, stermlist.tail)
  }
  case binder: Binder => binder.Binder(binder.vl, binder.body.remnumexpr)
  case wpfma: WPFma => {
    val sprog = wpfma.prog.remnumexpr
    val sfma = wpfma.fma.remnumexpr
    val rex = Primitive.smapcar((_: ExceptionSpecification).remnumexpr, exceptions)
    wpfma.WPFma(sprog, sfma, rex)
  }
  case rgfma: RGFma => {
    val srel = rgfma.rely.remnumexpr
    val sgua = rgfma.guar.remnumexpr
    val sprog = rgfma.prog.remnumexpr
    val siv = rgfma.inv.remnumexpr
    val srun = rgfma.optrun.map(_.remnumexpr)
    val sfma = rgfma.fma.remnumexpr
    val rex = Primitive.smapcar((_: ExceptionSpecification).remnumexpr, exceptions)
    rgfma.RGFma(rgfma.vl, srel, sgua, siv, srun, sprog, sfma, rex)
  }
  case Laststep => this
  case _: LastExc => this
  case Dprime(_) => this
  case Prime(_) => this
  case tlfma: UnaryTLFma => tlfma.UnaryTLFma(tlfma.fma.remnumexpr)
  case tlfma: BinaryTLFma => {
    val sfma1 = tlfma.fma1.remnumexpr
    val sfma2 = tlfma.fma2.remnumexpr
    tlfma.BinaryTLFma(sfma1, sfma2)
  }
  // The wrapper is dropped and its content e is returned as it is, without running remnumexpr on
  // e.
  case Numexpr(e) => e
  case OldXov(_) => this
  case Blocked => this
    case Varprogexpr(vl,prog) => {
      val sprog = prog.remnumexpr
      if (prog eq sprog) this else Varprogexpr(vl,sprog)
    }
  }

}
