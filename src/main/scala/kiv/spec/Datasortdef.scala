package kiv.spec

import kiv.expr.{Op, Type}
import kiv.util.KivType

/**
 * The definition of a data sort polysort by its constructors (with their selectors). A data sort
 * with setters carries, per constructordef, the update operations of its selectors in
 * datasortsetdefopt.
 */
case class Datasortdef(polysort: Type, constructordeflist: List[Constructordef], datasortcomment: String,
                       datasortsetdefopt: Option[List[List[Op]]])
  extends KivType with DataspecfunsDatasortdef with SplitspecDatasortdef {
  def datasortsetdefp: Boolean = datasortsetdefopt.isDefined
  def all_setops_datasortsetdef: Option[List[List[Op]]] = datasortsetdefopt
  /** The total (resp. partial) update operations, per constructordef. */
  def all_setfcts_datasortsetdef: List[List[Op]] = datasortsetdefopt.getOrElse(Nil).map(_.filter(_.totalopp))
  def all_setpops_datasortsetdef: List[List[Op]] = datasortsetdefopt.getOrElse(Nil).map(_.filter(_.partialopp))
}
