/*
 * Immutable record of a formula identifier, a dontconsider flag, a list of call infos and an
 * antfma flag; each change returns a new copy, and printing goes through the Prepenv or a
 * formatted text summary.
 */
package kiv.proof

import kiv.printer.{Prepenv, Prepobj, Prettyprint}
import kiv.proofreuse.{Callinfo, Fmaidentifier}
import kiv.util.KivType

case class Fmainfo0(fmaid: Fmaidentifier,
                    dontconsider: Boolean,
                    callinfos: List[Callinfo],
                    antfma: Boolean) extends KivType {

  /* member methods */
  def setFmaid(x: Fmaidentifier): Fmainfo0 = this.copy(fmaid = x)
  def setDontconsider(x: Boolean): Fmainfo0 = this.copy(dontconsider = x)
  def setCallinfos(x: List[Callinfo]): Fmainfo0 = this.copy(callinfos = x)
  /**
   * Negates antfma, so true becomes false; the other fields are kept as they are.
   */
  def flip: Fmainfo0 = this.copy(antfma = !antfma)

  /* printing */
  override def prep(container: Any, pos: Int, pe: Prepenv) : Prepobj = pe.prep_fmainfo(container, pos, this)

  /**
   * The identifier does the renumbering by no; the other fields are unchanged.
   */
  def inc_fmainfoid(no: Int) = this.copy(fmaid = fmaid.inc_fmaid(no))

  /**
   * The summary leaves out antfma; ~26T moves the later labels to column 26.
   */
  def print_finfo = Prettyprint.lformat("~\nidentifier:      ~A\n~26Tdo no consider?  ~A\n~26Tcallinfos:       ~A\n",
    fmaid, dontconsider, callinfos)

}
