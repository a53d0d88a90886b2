/*
 * Auxiliary queries and rewrites are mixed into PExpr, which is matched as an Expr, a Prog or a
 * PAp application. The run and step checks recurse through PAp arguments. split_comp peels a
 * leading atom off a sequential composition. insert_eq_var_pfma folds antecedent equations into
 * substitutions through the two substitution helpers.
 */
package kiv.simplifier

import kiv.util.{Typeerror, Basicfuns}
import kiv.expr._
import kiv.prog._


trait SimplifyAuxPExpr
{ self: PExpr =>

  def pexpr_has_run : Boolean =
    this match {
      case e: Expr => e.unprimedplfmap
      case p: Prog => p.prg_has_run
      case PAp(_, args) => args.forall(_.pexpr_has_run)
    }

  def pexpr_has_step: Boolean = this match {
    case e: Expr => e.unprimedplfmap
    case p: Prog => p.prg_has_step
    case PAp(sym, args) => args.exists(_.pexpr_has_step)
  }


  def split_comp(alpha2: PExpr) : (PExpr, PExpr) =
    if( this.compp )
      // Reassociates to the right: Comp(Comp(a,b),c).split_comp(r) recurses through
      // Comp(a,b).split_comp(Comp(c,r)) to (a, Comp(b,Comp(c,r))).
      prog1.split_comp(Comp(prog2, alpha2))
    else /* program and formula can be viewed as atomic */
      (this, alpha2)


  def subst_or_no_subst_pexpr(varlist: List[Xov], termlist : List[Expr], trp: Boolean, substeqp : Boolean) : Option[PExpr] = {
    val res =
     Basicfuns.orl( Some(subst_pexpr_reduce(varlist, termlist, trp, substeqp)),
                    throw Typeerror(List("Internal error: failure in subst_or_no_subst")),
                    None)
     res
   }

  def special_subst_hh_pexpr(varlist : List[Xov], termlist : List[Expr], trp :Boolean, substeqp : Boolean) : PExpr =
    subst_or_no_subst_pexpr(varlist, termlist, trp, substeqp) match {case None => this case Some(x) => x}


  def insert_eq_var_pfma(eqlist: List[Expr]) : PExpr =
  {
    val phi0 = eqlist.foldLeft (this: PExpr) ((phi1, equ) =>
      equ.select_var_term_easy(None) match {
        case None => phi1
        case Some((x, tau)) =>
          phi1.special_subst_hh_pexpr(
            List(x), List(tau), false, true)
      })
    // Returns null, not this, when no equation changed the formula or the leading assignment count
    // grew, so callers must test for null.
    if (this != phi0 && Exprfuns.count_leading_asgs(phi0) <= Exprfuns.count_leading_asgs(this))
       phi0
    else null
  }

}
