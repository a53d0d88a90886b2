package kiv.expr

/**
 * A program formula of dynamic logic: box, diamond or strong diamond of the program prog with
 * postcondition fma and the formulas for exceptions. WPFma rebuilds the same modality from new
 * parts.
 */
abstract class WPFma extends Expr {
  def WPFma(rprog : PExpr, rfma : Expr, rex : List[ExceptionSpecification]) : WPFma
  def WPFma_noeqcheck(rprog : PExpr, rfma : Expr, rex : List[ExceptionSpecification]) : WPFma
  def WPFma_nullifeq(rprog : PExpr, rfma : Expr, rex : List[ExceptionSpecification]) : WPFma
  def add_leading_prog(new_leading_prog : PExpr) : WPFma

  /** the formula with the leading statement of the program replaced by bagnew, or dropped */
  def repl_leading_stm_wpfma(bagnew : Option[PExpr]) : Expr = prog match {
    case p : kiv.prog.Prog => p.repl_nostep(bagnew).map(WPFma(_, fma, exceptions)).getOrElse(fma)  // None: nothing remains
    case _ => WPFma(prog.repl_leading_stm_nostep(bagnew), fma, exceptions)
  }

  def replLeadingProg(new_leading_prog : PExpr) : Expr = repl_leading_stm_wpfma(Some(new_leading_prog))
}

object WPFma {
  def unapply(f : WPFma) : Option[(PExpr, Expr, List[ExceptionSpecification])] = Some((f.prog, f.fma, f.exceptions))
}
