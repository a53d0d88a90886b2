/*
 * Walks an expression tree and binds every procedure call found in embedded programs to the
 * context cx. It recurses through subformulas with bound_expr and into programs with bound_pexpr.
 * Leaves such as instantiated operations, variables, numbers and Blocked come back unchanged.
 */
package kiv.expr

import kiv.util._

trait BoundExpr { this: Expr =>

  /**
   Binds every procedure call inside the expression to the context cx.
   **/
  def bound_expr(cx: Expr): Expr = this match {
    case InstOp(_, _) | Xov(_, _, _) => this

    case Ap(_, _) =>
      val apxprs = apexprs
      val srepllist1 = Primitive.smapcar((x: Expr) => x.bound_expr(cx), apxprs)
      // Rebuilds the application from head and arguments only when smapcar returned a different
      // list; otherwise the same object is returned.
      if (apxprs eq srepllist1) this else Ap(srepllist1.head, srepllist1.tail)

    case ba: Binder =>
      val sbody = ba.body.bound_expr(cx)
      // Binder nodes are rebuilt around the new body even when the body is unchanged.
      ba.Binder(ba.vl, sbody)

    case wpf@WPFma(prg, fma, exceptions) =>
      val rprg = prg.bound_pexpr(cx)
      val rfma = fma.bound_expr(cx)
      val rex = Primitive.smapcar((exc: ExceptionSpecification) => exc.bound(cx), exceptions)
      wpf.WPFma(rprg, rfma, rex)

    case rgf@RGFma(vl, rely, guar, inv, optrun, prog, postfma, exceptions) =>
      val rrel = rely.bound_expr(cx)
      val rgua = guar.bound_expr(cx)
      val rprog = prog.bound_pexpr(cx)
      val rinv = inv.bound_expr(cx)
      val roptrun = optrun.map((x: Expr) => x.bound_expr(cx))
      val rfma = postfma.bound_expr(cx)
      val rex = Primitive.smapcar((exc: ExceptionSpecification) => exc.bound(cx), exceptions)
      rgf.RGFma(vl, rrel, rgua, rinv, roptrun, rprog, rfma, rex)

    case Laststep | LastExc(_) => this
    case Prime(_) => this
    case Dprime(_) => this
    case utl@UnaryTLFma(fma) =>
      val rfma = fma.bound_expr(cx)
      utl.UnaryTLFma(rfma)

    case btl@BinaryTLFma(fma1, fma2) =>
      val rfma1 = fma1.bound_expr(cx)
      val rfma2 = fma2.bound_expr(cx)
      btl.BinaryTLFma(rfma1, rfma2)

    case Numexpr(_) => this
    case Blocked => this

    // These two forms are not handled here and raise Brancherror instead of being rebuilt.
    case OldXov(_) | Varprogexpr(_, _) => throw new Brancherror
  }
}
