/*
 * An expression used as a program: its locations wrap the expression's between the opening and
 * closing positions, and its tokens are the expression's alone.
 */
package kiv.parser

case class PreExprprog(plLocation : Location, patfma : PreExpr, closeLocation: Location) extends PreProg {
  override def locations = plLocation :: (patfma.locations :+ closeLocation)
  def labelTokens = patfma.labelTokens
  def progTokens = patfma.progTokens

}
