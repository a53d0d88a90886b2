package kiv.spec

import kiv.expr._
import kiv.prog.{Itllet, Let, Prog, Vardecl}
import kiv.signature.GlobalSig
import kiv.spec.ApplyMapping.mkcompoundb1

/**
 * The mapping of an expression or a program along a signature map. An expression that maps to
 * several components stands for the tuple of them in a program (e.g. as the term of an
 * assignment); detuple splits it again.
 */
trait ApplyMappingPExpr {
  self: PExpr =>

  def ap_simplehmap_pexpr(hmap: Sigmap): PExpr = (self: PExpr) match {
    case p: Prog => p.ap_simplehmap_prog(hmap)
    case e: Expr => ExprConstrs.mktuple(e.ap_simplehmap(hmap))
    case PAp(pfct, ptermlist) =>
      ExprConstrs.AnyAp(pfct.ap_simplehmap_pexpr(hmap), ptermlist.flatMap {
        case e: Expr => e.ap_simplehmap(hmap)
        case p => List(p.ap_simplehmap_pexpr(hmap))
      })
  }

  /** The program that the mapped expression needs runs first. */
  def ap_hmap_pexpr(hmap: Sigmap): PExpr = (self: PExpr) match {
    case p: Prog => p.ap_hmap_prog(hmap)
    case e: Expr =>
      val (optp, es) = e.ap_hmap(hmap)
      mkcompoundb1(optp, ExprConstrs.mktuple(es))
    case PAp(pfct, ptermlist) =>
      ExprConstrs.AnyAp(pfct.ap_hmap_pexpr(hmap), ptermlist.map(_.ap_hmap_pexpr(hmap)))
  }

  /**
   * The n components of this (mapped) term: the arguments of a tuple of n, else the selections
   * of a new variable that is declared with the term.
   */
  def detuple(n: Int, hmap: Sigmap): (Option[Vardecl], List[PExpr]) =
    if (n == 1) (None, List(self))
    else (self: PExpr) match {
      case Ap(fct, termlist) if fct.instopp && fct.rawop.tupconstropp && termlist.lengthCompare(n) == 0 =>
        (None, termlist)
      case _ =>
        val ty = self.typ
        val base = hmap.actprefixmap.get_var_of_type(ty, false).getOrElse(
          OpXovConstrs.mkcachedxov(Symbol(Variables.defaultprefix(ty, false, true)), ty, false))
        val x = hmap.gen_and_add_actvars(List(base)).head
        val comptys = ty.typeargs
        (Some(Vardecl(x, self)),
          (1 to n).toList.map(i => Ap(InstOp(GlobalSig.mktupsel(i, n), Type.mkfuntype(List(ty), comptys(i - 1))), List(x))))
    }

  /** prog in the scope of the declarations vds (of the same kind of let as this program). */
  def mk_t_f_let(vds: List[Vardecl], prog: PExpr): PExpr =
    if (vds.isEmpty) prog
    else (self: PExpr) match {
      case _: Itllet => Itllet(vds, prog)
      case _ => Let(vds, prog)
    }
}
