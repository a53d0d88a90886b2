/*
 * Declares pcursig, which each PatPExpr implements to add its symbols to a signature.
 */
package kiv.signature

import kiv.mvmatch._

trait CurrentsigPatPExpr {
  self : PatPExpr =>
  def pcursig(sht:Currentsig):Currentsig
}
