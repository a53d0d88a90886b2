/*
 * Keeps the expressions of fseqs and fspreds whose flag is true.
 */
package kiv.instantiation

import kiv.expr.Expr
import kiv.util.Basicfuns._
import kiv.util.Primitive._

trait FindInstsBasicFssorted { this : Fssorted =>
  
  def make_ant = mapremove((phi : (Expr,Boolean)) => if (phi._2) phi._1 else fail, fseqs:::fspreds)
}
