package kiv.expr

import kiv.mvmatch._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature._
import kiv.spec._
import kiv.util.StringFct._
import scala.Symbol

/**
 * Here we have the typed variables that can get instantiated, for renaming etc.
 *
 */

/**
 *
 * @param typ the given type
 * @param flexiblep true when is flexible variable, i.e. Fov
 */
@SerialVersionUID(123L)
case class Xov(override val xovsym: Symbol, override val typ : Type, override val flexiblep: Boolean) extends Expr with ApplyMappingXov with ApplyMorphismXov with AcmatchXov with ACImatchXov
        with SubstReplXov with InstXov with TypeSubstXov with CurrentsigXov with PatExpr with Sigentry {
  def entrysym = xovsym
  def xovstring = xovsym.name

  override def xovp = true

  def typflex = (typ, flexiblep)
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_xov(container, pos, this)
  /**
   * Flexible variables print as Fov, all others as Xov, followed by name and type.
   */
  override def toString = (if (flexiblep) "Fov(" else "Xov(") +
    xovsym.name + ":" + typ.ppty0 + ")"

  // return the Xov or Fov that is of the same type but without any number at the end
  lazy val prefixsym = Symbol(trim_final_digits(xovsym.name))
  /**
   * Keeps typ and flexiblep, so only the name changes; for xovsym "x12" this yields the cached
   * variable named "x".
   */
  lazy val prefixvar = OpXovConstrs mkcachedxov(prefixsym, typ, flexiblep)
}
