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
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_substitution(this, suvarlist, sutermlist)
}
