package kiv.parser

import kiv.expr.{Type, TyCo, Xov}
import kiv.spec.Datasortdef

/**
 * The actions for the data sorts of data specifications: their definitions and the selector
 * operations they declare.
 */
trait PredatasortdefParserActions {
  this: Parse =>

  /** Whether the parser signature has the sort (type constructor) of the arity of pretyco. */
  def parsersortsymp(pretyco: PreTyCo): Boolean =
    parser_sig_entries(pretyco.pretycosym).exists {
      case tyco: TyCo => tyco.tycoarity == pretyco.pretycoarity
      case _ => false
    }

  /** The sort of a data sort definition: its type constructor applied to its type variables. */
  private def datasorttype(pd: PreDatasortdef): Type = pretypetotype(PreTyAp(pd.datatyco, pd.typevarlist))

  /** The selectors of the constructors, each once, in their order. */
  private def preselectors(pd: PreDatasortdef): List[PreSelector] =
    pd.preconstructordeflist.flatMap(_.preselectorlist).foldLeft(List[PreSelector]())((sels, sel) =>
      if (sel.memberOf(sels)) sels else sels :+ sel)

  /**
   * The selector (and, with setters, update) operations of a data sort: the partial ones (a
   * selector that not every constructor carries, with its domain) and the total ones. The domains
   * are built with the static variables of varlist.
   */
  def allpredatasortdef_popdefs(pd: PreDatasortdef, varlist: List[Xov]): (List[PreSigOp], List[PreSigOp]) = {
    val dty = datasorttype(pd)
    val defs = preselectors(pd).map(preselectortopopdef(_, pd.preconstructordeflist, dty, varlist, pd.with_setters))
    (defs.flatMap(_._1), defs.flatMap(_._2))
  }

  /**
   * The definition of a data sort, its operations taken from the parser signature; with setters,
   * the update operations sel:= of each constructor's selectors.
   */
  def predatasortdef_to_datasortdef(pd: PreDatasortdef): Datasortdef = {
    val so = datasorttype(pd)
    val constructordefs = pd.preconstructordeflist.map(preconstructordeftoconstructordef(_, so))
    val setters =
      if (!pd.with_setters) None
      else Some(constructordefs.map(_.selectorlist.map(sel =>
        makeparsedop(Symbol(sel.selectorfct.opsym.name + ":="), Type.mkfuntype(List(so, sel.selectorfct.typ.typ), so)))))
    Datasortdef(so, constructordefs, pd.datatycocomment.str, setters)
  }
}
