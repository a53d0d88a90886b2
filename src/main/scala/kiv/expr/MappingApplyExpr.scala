package kiv.expr

import kiv.util.{Basicfuns, Primitive}
import kiv.signature.DefNewSig
import kiv.printer.Prettyprint.lformat

/**
 * Applies a mapping of atoms (variables, primed and double primed variables, lastexc, blocked ...)
 * to expressions throughout a formula, temporal operators and the programs of modalities included.
 * All pairs are applied at once; an atom that is no key stays as it is.
 */
trait MappingApplyExpr {
  this: Expr =>

  def mapping_apply_expr(mapping : List[(Expr, Expr)]) : Expr = {
    def rec(e : Expr) : Expr = e.mapping_apply_expr(mapping)
    def rec_exceptions(rex : List[ExceptionSpecification]) : List[ExceptionSpecification] = rex.map({
      case OpExceptionSpecification(op, fma) => OpExceptionSpecification(op, rec(fma))
      case DefaultExceptionSpecification(fma) => DefaultExceptionSpecification(rec(fma))
    })
    // Bound variables must be static; a flexible one aborts with an error. They are renamed away
    // from the variables of the expression and of the mapping, so the body is rewritten without
    // capture.
    def rename_bound(vs : List[Xov], body : Expr) : (List[Xov], Expr) = {
      if (vs.exists((x : Xov) => x.flexiblep))
        Basicfuns.print_error_fail(lformat("mapping-apply-expr: Flexible variables '~A' are illegal in mapping-apply-expr", vs))
      val mapvars = mapping.foldLeft(List[Xov]())((l, p) => Primitive.detunion_eq(l, Primitive.detunion_eq(p._1.vars, p._2.vars)))
      val pats = Primitive.detunion_eq(this.vars, mapvars); val forbs = pats
      val new_vs = DefNewSig.new_xov_list(vs, pats, forbs, true)
      (new_vs, rec(body.replace(vs, new_vs, true)))
    }
    mapping.find(_._1 == this) match {
      case Some((_, value)) => value
      case None => this match {
        case InstOp(_, _) | Xov(_, _, _) | Numexpr(_) | Prime(_) | Dprime(_) | LastExc(_) | Blocked | Laststep => this
        case Ap(fct, termlist) => ExprConstrs.mkap(rec(fct), termlist.map(rec))
        case Ex(vs, fma) => val (new_vs, new_body) = rename_bound(vs, fma); ExprConstrs.mkex(new_vs, new_body)
        case All(vs, fma) => val (new_vs, new_body) = rename_bound(vs, fma); ExprConstrs.mkall(new_vs, new_body)
        case Lambda(vs, lambdaexpr) => val (new_vs, new_body) = rename_bound(vs, lambdaexpr); ExprConstrs.mklambda(new_vs, new_body)
        case Boxe(prog, fma, rex) => ExprConstrs.mkbox(prog.mapping_apply_dl(mapping), rec(fma), rec_exceptions(rex))
        case Diae(prog, fma, rex) => ExprConstrs.mkdia(prog.mapping_apply_dl(mapping), rec(fma), rec_exceptions(rex))
        case Sdiae(prog, fma, rex) => ExprConstrs.mksdia(prog.mapping_apply_dl(mapping), rec(fma), rec_exceptions(rex))
        case Rgbox0(vl, rely, guar, inv, prog, fma, rex) =>
          ExprConstrs.mkrgbox(vl, rec(rely), rec(guar), rec(inv), prog.mapping_apply_dl(mapping), rec(fma), rec_exceptions(rex))
        case Rgdia0(vl, rely, guar, inv, run, prog, fma, rex) =>
          ExprConstrs.mkrgdia(vl, rec(rely), rec(guar), rec(inv), rec(run), prog.mapping_apply_dl(mapping), rec(fma), rec_exceptions(rex))
        case Varprogexpr(vl, prog) => Varprogexpr(vl, prog.mapping_apply_dl(mapping))
        case Alw(fma) => Alw(rec(fma))
        case Ev(fma) => Ev(rec(fma))
        case Snx(fma) => Snx(rec(fma))
        case Wnx(fma) => Wnx(rec(fma))
        case Star(fma) => Star(rec(fma))
        case Pall(fma) => Pall(rec(fma))
        case Pex(fma) => Pex(rec(fma))
        case Until(fma1, fma2) => Until(rec(fma1), rec(fma2))
        case Unless(fma1, fma2) => Unless(rec(fma1), rec(fma2))
        case Sustains(fma1, fma2) => Sustains(rec(fma1), rec(fma2))
        case Tlprefix(fma1, fma2) => Tlprefix(rec(fma1), rec(fma2))
        case _ => throw Basicfuns.print_error_anyfail(lformat("Unknown expr in 'mapping-apply-expr': ~2%~A", this))
      }
    }
  }
}
