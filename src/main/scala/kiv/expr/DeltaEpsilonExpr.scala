package kiv.expr

import kiv.signature.GlobalSig

/**
 * Definedness of an expression. delta is the formula that holds where every partial operation in
 * the expression is applied inside its domain (arguments are evaluated from left to right, see
 * DeltaEpsilon.deltaEpsilonArglist). The second part of deltaEpsilon lists, for each operation
 * that the evaluation may throw as an exception, the condition under which it does; the
 * evaluation of an expression throws none.
 */
trait DeltaEpsilonExpr {
  this: Expr =>

  def deltaEpsilon_expr : (Expr, List[(Op, Expr)]) = this match {
    case Ap(f, args) =>
      val (argsdelta, argseps) = DeltaEpsilon.deltaEpsilonArglist(GlobalSig.true_op, f :: args)
      val domdelta = f match {
        case iop : InstOp if iop.partialopp =>
          val dom = iop.rawop.domain.typesubst(iop.inst._1.zip(iop.inst._2).toMap)
          dom.mkquantifiednap(List(args))
        case _ => GlobalSig.true_op
      }
      (FormulaFct.mk_t_f_con(argsdelta, domdelta), argseps)
    case Numexpr(e) => e.deltaEpsilon_expr
    case _ => (GlobalSig.true_op, Nil)
  }

  def delta : Expr = deltaEpsilon()._1

  /**
   * The definedness of applying this function to the argument lists in turn (as mkquantifiednap
   * applies it, so a lambda takes its arguments in its body); once the value is no function, the
   * remaining lists are not applied and the definedness of the value is that of the expression.
   */
  def delta(argss : List[List[Expr]]) : Expr =
    argss.foldLeft(this : Expr)((fct, args) =>
      if (fct.typ.tyapp && fct.typ.funtypep) fct.mkquantifiednap(List(args)) else fct).delta

  /**
   * Applies this function to the argument lists in turn; where it is a lambda abstraction over as
   * many variables as there are arguments, the arguments are substituted into its body.
   */
  def mkquantifiednap(argss : List[List[Expr]]) : Expr =
    argss.foldLeft(this : Expr)((fct, args) => fct match {
      case Lambda(vl, body) if vl.lengthCompare(args.length) == 0 => body.subst(vl, args, false, false)
      case _ => Ap(fct, args)
    })
}
