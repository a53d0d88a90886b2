/*
 * Applies the access-expression walks to patterns, whose roots may be object variables or
 * metavariables. top_fctpatvar descends through function, outfix and dot-selector applications to
 * the root. shift_patvar_term wraps a value pattern in the matching update patterns layer by
 * layer, as the expression versions do.
 */
package kiv.expr

import kiv.mvmatch.{PatAp, PatExpr}
import kiv.signature.GlobalSig
import kiv.util.Basicfuns._
import kiv.util.StringFct._

trait AccessformPatExpr { self: PatExpr =>
  def top_fctpatvar: PatExpr = {
    // Metavariables also count as roots here, and no check is made for root variables occurring in
    // index arguments.
    if (self.xovp || self.xmvp) return self
    if (self.patapp) {
      val selop = self.patfct
      if (!selop.opp) {
        self.patfct.top_fctpatvar
      }
      else if (selop.outfixopp) {
        self.pattermlist.head.top_fctpatvar
      }
      else {
        val prio = self.patfct.prioint
        if (prio != 1) {
          fail
        }
        val selfromarg = self.pattermlist.head
        val selname = selop.opsym.name
        val head = substring(selname, 1, 1)
        if (head != ".") {
          fail
        }

        selfromarg.top_fctpatvar
      }
    }
    else {
      fail
    }
  }

  /**
   * Only an object variable ends this recursion, so a metavariable or any other non-application
   * root fails. Example: x.f with value v gives (x, .f:=(x, v)) as PatAp terms.
   */
  def shift_patvar_term(finexpr: PatExpr): (PatExpr, PatExpr) = {
    if (self.xovp) return (self, finexpr)
    if (!self.patapp) {
      fail
    }
    val selfct = self.patfct
    if (!selfct.opp) {
      // Variable functions are updated through the global modification operation for their type,
      // and the recursion continues on the function itself.
      val modfunvec = GlobalSig.mkmodfun_op(selfct.typ)
      return (selfct).shift_patvar_term(PatAp(modfunvec, selfct :: self.pattermlist ::: List(finexpr)))
    }
    val (selfctop, seliargtys, seliresty) = selfct match {
      case InstOp(selop, Funtype(iargtys, iselresty)) => (selop, iargtys, iselresty)
    }

    val selop = selfctop.opsym
    val Funtype(selargtys, selresty) = selfctop.typ
    val (updtype, iupdtype) = (Type.mkfuntype(selargtys ::: List(selresty), selargtys.head), Type.mkfuntype(seliargtys ::: List(seliresty), seliargtys.head))
    if (Outfixsym.outfixsymp(selop)) {
      val funvar_args = self.pattermlist
      val funvar = funvar_args.head
      val updop = OpXovConstrs.makeop(selop, updtype)
      funvar.shift_patvar_term(PatAp(InstOp(updop, iupdtype), funvar_args ::: List(finexpr)))
    }
    else {
      val selprio = selfctop.prioint
      if (selprio != 1) {
        fail
      }
      val selfromarg = self.pattermlist.head
      val selname = selop.name
      val head = substring(selname, 1, 1)
      if (head != ".") {
        fail
      }
      val updname = selname + ":="
      val updop = OpXovConstrs.makeop(Symbol(updname), updtype)
      selfromarg.shift_patvar_term(PatAp(InstOp(updop, iupdtype), List(selfromarg, finexpr)))
    }
  }
}
