/*
 * Converts parsed signature declarations into expression objects: operations get their symbol plus
 * a type converted from the pre-type, while procedures and variables are built from the symbol
 * alone.
 */
package kiv.signature

import kiv.expr._
import kiv.parser._
import kiv.prog._

trait SigdefConstrsParserActions { self: Parse =>

  //Methods for parsing the definition of the signature
  def opdeftoop(od : PreSigOp) : Op = makeparsedop(od.opdefsym, pretypetotype(od.pretype))
  
  def procdeftoproc(pd : PreSigProc) : Proc = mkparsedproc(pd.symloc.sym)
  
  def vardeftovar(vd : PreSigVar) : Xov = mkparsedxov(vd.symloc.sym)
  
  /**
   * Same body as opdeftoop, so pop declarations become ordinary Op values.
   */
  def popdeftopop(pod : PreSigOp) : Op = makeparsedop(pod.opdefsym, pretypetotype(pod.pretype))

}
