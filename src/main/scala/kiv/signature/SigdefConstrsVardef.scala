/*
 * Builds a variable from a parsed variable declaration using only its symbol.
 */
package kiv.signature

import kiv.expr._
import kiv.parser._

trait SigdefConstrsVardef { self: PreSigVar =>

  def vardeftovar: Xov = OpXovConstrs.mkxov(symloc.sym) 
  
}
