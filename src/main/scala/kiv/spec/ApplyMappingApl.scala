package kiv.spec

import kiv.expr.{Expr, PExpr, Xov}
import kiv.prog.{Apl, Vardecl}
import kiv.spec.ApplyMapping.{mk_compound, split_varparams_vars}

/**
 * The mapping of the actual parameters of a call. A parameter of a sort mapped to several sorts
 * becomes several parameters. Reference parameters must stay variables: other mapped terms and
 * repeated variables are passed in new variables, declared with the terms (the declarations are
 * returned for a let around the call).
 */
trait ApplyMappingApl {
  self: Apl =>

  private def components(p: PExpr, sp: PExpr, hmap: Sigmap): (Option[Vardecl], List[PExpr]) =
    sp.detuple(p.typ.ap_hmap(hmap.sortmap).length, hmap)

  private def varparams(terms: List[Expr], hmap: Sigmap): (List[Vardecl], List[Xov]) = {
    val (vars, asgs) = split_varparams_vars(terms, Nil, hmap)
    (asgs.map(asg => Vardecl(asg.vari, asg.term)), vars)
  }

  def ap_simplehmap(hmap: Sigmap): (List[Vardecl], Apl) = {
    val svals = avalueparams.map(p => components(p, p.ap_simplehmap_pexpr(hmap), hmap))
    val (vvds, svars) = varparams(avarparams.flatMap(_.ap_simplehmap(hmap)), hmap)
    val souts = aoutparams.flatMap(_.ap_simplehmap(hmap))
    val sapl = Apl(svals.flatMap(_._2), svars, souts)
    (svals.flatMap(_._1) ::: vvds, if (sapl == self) self else sapl)
  }

  def ap_hmap(hmap: Sigmap): (Option[PExpr], List[Vardecl], Apl) = {
    val svals = avalueparams.map {
      case e: Expr =>
        val (optp, es) = e.ap_hmap(hmap)
        (optp, None, es)
      case p =>
        val (optvd, comps) = components(p, p.ap_hmap_pexpr(hmap), hmap)
        (None, optvd, comps)
    }
    val mvars = avarparams.map(_.ap_hmap(hmap))
    val mouts = aoutparams.map(_.ap_hmap(hmap))
    val (vvds, svars) = varparams(mvars.flatMap(_._2), hmap)
    val prog = mk_compound(svals.map(_._1) ::: mvars.map(_._1) ::: mouts.map(_._1))
    val sapl = Apl(svals.flatMap(_._3), svars, mouts.flatMap(_._2))
    (prog, svals.flatMap(_._2) ::: vvds, if (sapl == self) self else sapl)
  }
}
