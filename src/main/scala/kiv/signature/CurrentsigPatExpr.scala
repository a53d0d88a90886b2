package kiv.signature

import kiv.expr._
import kiv.mvmatch._
import kiv.prog.Proc

trait CurrentsigPatExpr {
  self : PatExpr =>

  /**
   * Pattern form of Expr.cursig: the concrete parts add their entries as Expr.cursig does, and
   * every meta variable is adjoined under its own symbol, with the sorts of its type.
   */
  def pcursig(sht : Currentsig) : Currentsig = CurrentsigPatExpr.pcursig_any(self, sht)
}

object CurrentsigPatExpr {

  /**
   * Walks a pattern of any kind (expression, program, list, declaration, exception
   * specification ...) and its parts.
   */
  def pcursig_any(x : Any, sht : Currentsig) : Currentsig = x match {
    case pe : PExpr => pe.cursig(sht)
    case ty : Type => ty.cursig(sht)
    case mv : Exprmv => mv.typ.cursig(Currentsig.cursig_adjoin(mv.entrysym, mv, sht))
    case mv : Xmv => mv.typ.cursig(Currentsig.cursig_adjoin(mv.entrysym, mv, sht))
    case mv : Termmv => mv.typ.cursig(Currentsig.cursig_adjoin(mv.entrysym, mv, sht))
    case mv : MVentry => Currentsig.cursig_adjoin(mv.entrysym, mv, sht)
    case so : TyCo => Currentsig.cursig_adjoin(so.tycosym, so, sht)
    case op : NumOp => op.cursig(sht)
    case proc : Proc => proc.cursig(sht)
    case li : Iterable[_] => li.foldLeft(sht)((cs, y) => pcursig_any(y, cs))
    case p : Product => p.productIterator.foldLeft(sht)((cs, y) => pcursig_any(y, cs))
    case _ => sht
  }
}
