/*
 * Pre-parse nodes for if and while forms keep the parsed subexpressions with their keyword tokens
 * and locations. Each node supplies two constructor functions that build either a program or a
 * pattern program from the converted parts.
 */
package kiv.parser
import kiv.expr.PExpr
import kiv.mvmatch.{PatIf0, PatItlif0, PatProg, PatPExpr}
import kiv.prog.{ProgConstrs, Prog}

//Hilfsort
case class PreIf(ifToken : StringAndLocation,
                 bxp: PrePExpr,
                 thenToken : StringAndLocation,
		 prog1 : PrePExpr,
                 elseToken : Option[StringAndLocation],
		 prog2 : Option[PrePExpr]) extends PreAnyIf
{
  /**
   * The third argument is an Option, matching the optional else branch held in prog2.
   */
  def prog_constr : (PExpr,PExpr,Option[PExpr]) => Prog = ProgConstrs.mkif _
  def patprog_constr :  (PatPExpr, PatPExpr, Option[PatPExpr]) => PatProg = new PatIf0(_,_,_)
}

case class PreItlIf(ifToken : StringAndLocation,
                 bxp: PrePExpr,
                 thenToken : StringAndLocation,
                 prog1 : PrePExpr,
                 elseToken : Option[StringAndLocation],
                 prog2 : Option[PrePExpr]) extends PreAnyIf
{
  /**
   * Same fields as PreIf; only the two constructors differ.
   */
  def prog_constr : (PExpr,PExpr,Option[PExpr]) => Prog = ProgConstrs.mkitlif _
  def patprog_constr : (PatPExpr, PatPExpr, Option[PatPExpr]) => PatProg = new PatItlif0(_,_,_)
}


//Hilfsort
abstract class PreAnyWhile extends PreProg
{
  val bxp : PrePExpr
  val prog : PrePExpr
  val whileToken : StringAndLocation
  val doToken : StringAndLocation
  def labelTokens = bxp.labelTokens:::prog.labelTokens
  /**
   * The while and do keyword tokens come first, then the condition's tokens, then the body's.
   */
  def progTokens = whileToken::doToken::bxp.progTokens:::prog.progTokens
  /**
   * Locations follow the same order as progTokens.
   */
  override def locations = whileToken.loc::doToken.loc::bxp.locations:::prog.locations
  def prog_constr : (PExpr,PExpr) => Prog
  def patprog_constr :  (PatPExpr, PatPExpr) => PatProg
}
