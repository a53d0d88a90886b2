package kiv.expr

import kiv.util.Primitive

/**
 * Substitution of type variables in an expression: every type in it, of variables, operation
 * instances, bound variables and programs, is instantiated. An unchanged part stays the same
 * object.
 */
trait TypeSubstExpr {
  this: Expr =>

  /** an empty substitution returns this without a walk */
  def typesubst(tysub : Map[TyOv, Type]) : Expr = if (tysub.isEmpty) this else tysubst(tysub)

  def tysubst(tysub : Map[TyOv, Type]) : Expr = this match {
    case x : Xov => x.tysubst_xov(tysub)
    case iop : InstOp =>
      val rtyp = iop.typ.tysubst(tysub)
      if (rtyp eq iop.typ) this else InstOp(iop.rawop, rtyp)
    case Ap(f, args) =>
      val rf = f.tysubst(tysub)
      val rargs = TypeSubst.typesubst_exprlist(args, tysub)
      if ((rf eq f) && (rargs eq args)) this else Ap(rf, rargs)
    case b : Binder =>
      val rvl = TypeSubst.tysubst_xovlist(b.vl, tysub)
      val rbody = b.body.tysubst(tysub)
      b.Binder(rvl, rbody)
    case wp : WPFma =>
      wp.WPFma(wp.prog.tysubst(tysub), wp.fma.tysubst(tysub),
               Primitive.smapcar((e : ExceptionSpecification) => e.tysubst(tysub), wp.exceptions))
    case rg : RGFma =>
      rg.RGFma(TypeSubst.tysubst_xovlist(rg.vl, tysub), rg.rely.tysubst(tysub), rg.guar.tysubst(tysub), rg.inv.tysubst(tysub),
               rg.optrun.map(_.tysubst(tysub)), rg.prog.tysubst(tysub), rg.fma.tysubst(tysub),
               Primitive.smapcar((e : ExceptionSpecification) => e.tysubst(tysub), rg.exceptions))
    case u : UnaryTLFma => u.UnaryTLFma(u.fma.tysubst(tysub))
    case b : BinaryTLFma => b.BinaryTLFma(b.fma1.tysubst(tysub), b.fma2.tysubst(tysub))
    case Prime(v) =>
      val rv = v.tysubst_xov(tysub)
      if (rv eq v) this else Prime(rv)
    case Dprime(v) =>
      val rv = v.tysubst_xov(tysub)
      if (rv eq v) this else Dprime(rv)
    case OldXov(v) =>
      val rv = v.tysubst_xov(tysub)
      if (rv eq v) this else OldXov(rv)
    case Numexpr(e) =>
      val re = e.tysubst(tysub)
      if (re eq e) this else Numexpr(re)
    case Varprogexpr(vl, p) =>
      val rvl = TypeSubst.tysubst_xovlist(vl, tysub)
      val rp = p.tysubst(tysub)
      if ((rvl eq vl) && (rp eq p)) this else Varprogexpr(rvl, rp)
    case Laststep | Blocked | LastExc(_) => this
  }
}

/**
 * Substitution of type variables in the type of a variable; the result is the cached variable of
 * the same name with the new type.
 */
trait TypeSubstXov {
  this: Xov =>

  def tysubst_xov(tysub : Map[TyOv, Type]) : Xov = {
    val rtyp = typ.tysubst(tysub)
    if (rtyp eq typ) this else OpXovConstrs.mkcachedxov(xovsym, rtyp, flexiblep)
  }

  def typesubst_xov(tysub : Map[TyOv, Type]) : Xov = if (tysub.isEmpty) this else tysubst_xov(tysub)
}
