package kiv.signature

import kiv.expr.{Type, Xov}

/**
 * The variables that fresh variables are named after (pats) and the symbols that fresh variables
 * must avoid: those of pats, of the forbidden variables and of the variables made so far.
 * It is changed in place as variables are made, so copy it to keep a state.
 */
class PrefixMap(pats: List[Xov], forbs: List[Xov]) {

  private var usedsyms: Set[Symbol] = (pats ::: forbs).map(_.xovsym).toSet

  /** The symbols in use. */
  def xovsyms: Set[Symbol] = usedsyms

  def addforbidden(x: Xov): Unit = usedsyms += x.xovsym

  /** A variable of pats of type ty, one of the given flexibility preferred. */
  def get_var_of_type(ty: Type, flex: Boolean): Option[Xov] = {
    val ofty = pats.filter(_.typ eq ty)
    ofty.find(_.flexiblep == flex).orElse(ofty.headOption)
  }

  def copy: PrefixMap = {
    val res = new PrefixMap(pats, Nil)
    res.usedsyms = usedsyms
    res
  }
}

object PrefixMap {
  def apply(pats: List[Xov], forbs: List[Xov]): PrefixMap = new PrefixMap(pats, forbs)
}
