package kiv.spec

import kiv.expr.{Expr, NumOp, Op, Type, Variables, Xov}
import kiv.expr.ExprConstrs.mkap
import kiv.expr.Exprfuns.mkeq
import kiv.expr.FormulaFct
import kiv.util.{KivType, Typeerror}
import kiv.util.Primitive.detunionmap_eq

/**
 * The definition of a data sort polysort by its constructors (with their selectors). A data sort
 * with setters carries, per constructordef, the update operations of its selectors in
 * datasortsetdefopt.
 */
case class Datasortdef(polysort: Type, constructordeflist: List[Constructordef], datasortcomment: String,
                       datasortsetdefopt: Option[List[List[Op]]])
  extends KivType with DataspecfunsDatasortdef with SplitspecDatasortdef {
  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv): kiv.printer.Prepobj = pe.prep_datasortdef(container, pos, this)
  def datasortsetdefp: Boolean = datasortsetdefopt.isDefined
  def all_setops_datasortsetdef: Option[List[List[Op]]] = datasortsetdefopt
  /** The total (resp. partial) update operations, per constructordef. */
  def all_setfcts_datasortsetdef: List[List[Op]] = datasortsetdefopt.getOrElse(Nil).map(_.filter(_.totalopp))
  def all_setpops_datasortsetdef: List[List[Op]] = datasortsetdefopt.getOrElse(Nil).map(_.filter(_.partialopp))

  /** The selectors of the constructors: they are free (the data sort is freely generated). */
  def freeselectors_alldatasortdef: List[Op] = detunionmap_eq((cd: Constructordef) => cd.freeselectors_constructordef, constructordeflist)

  /**
   * The tests whether arg is built by one of the constructors constrs (each by its test predicate,
   * as equation for a constant, else as ∃ x1, ..., xn. arg = c(x1, ..., xn) with variables made
   * from specvars), and the disjunction of the tests of the other constructors of the sort (false
   * if there are none).
   */
  def get_tests_for_constrs(constrs: List[NumOp], arg: Xov, specvars: List[Xov]): (List[Expr], Expr) = {
    def test(c: NumOp): Expr = {
      val optcd = constructordeflist.find(cd => cd.constructorop eq c)
      if (optcd.exists(_.hasprd)) mkap(optcd.get.constructorprd.toInstOp, List(arg))
      else if (!c.typ.funtypep) mkeq(arg, c.toInstOp)
      else {
        val tyli = c.typ.typelist
        val newvs = Variables.get_new_vars_for_types(tyli, tyli.map(_ => false), specvars, List(arg), true)
        kiv.expr.Ex(newvs, mkeq(arg, mkap(c.toInstOp, newvs)))
      }
    }
    val others = constructordeflist.map(_.constructorop).filterNot(constrs.contains)
    (constrs.map(test), FormulaFct.mk_disjunction(others.map(test)))
  }
}
