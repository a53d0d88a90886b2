package kiv.instantiation

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.CurrentsigSubstlist
import kiv.util.KivType

/**
 * A substitution: the variables suvarlist are replaced by the terms at the same positions of
 * sutermlist.
 */
case class Substlist(suvarlist : List[Xov], sutermlist : List[Expr])
     extends KivType
        with CurrentsigSubstlist
        with AllvarsSubstlist
        with DefOpArgsSubstlist
        with VarsSubstlist
        with InstSubstlist
        with TypeSubstSubstlist
        with FindSubstsBasicSubstlist
{
  /** This substitution followed by the bindings of other. */
  def append(other : Substlist) : Substlist = Substlist(suvarlist ::: other.suvarlist, sutermlist ::: other.sutermlist)

  /** The substitution with the term cterm replaced by sterm in its terms; this one if nothing changes. */
  def subst_trm(cterm : Expr, sterm : Expr) : Substlist = {
    val sterms = sutermlist.map(_.subst_trm(cterm, sterm))
    if (sterms.corresponds(sutermlist)(_ eq _)) this else Substlist(suvarlist, sterms)
  }

  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_substitution(this, suvarlist, sutermlist)
}
