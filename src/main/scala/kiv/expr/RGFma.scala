package kiv.expr

/**
 * A rely-guarantee formula: the program prog runs with the variables vl in an environment that
 * keeps rely, while it keeps guar and the invariant inv; the diamond also has the run condition.
 * RGFma rebuilds the same modality from new parts (a box ignores optrun).
 */
abstract class RGFma extends Expr {
  def RGFma(rvl : List[Xov], rrely : Expr, rguar : Expr, rinv : Expr, roptrun : Option[Expr],
            rprog : PExpr, rfma : Expr, rex : List[ExceptionSpecification]) : RGFma
}

object RGFma {
  def unapply(f : RGFma) : Option[(List[Xov], Expr, Expr, Expr, Option[Expr], PExpr, Expr, List[ExceptionSpecification])] =
    Some((f.vl, f.rely, f.guar, f.inv, f.optrun, f.prog, f.fma, f.exceptions))
}
