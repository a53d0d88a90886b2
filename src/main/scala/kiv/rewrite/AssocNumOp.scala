package kiv.rewrite

import kiv.expr.{Expr, NumOp}

/** Flattening of nested applications of an associative operation. */
trait AssocNumOp {
  this: NumOp =>

  private def flatten_args(args: List[Expr]): List[Expr] =
    args.flatMap(arg =>
      if (arg.app && arg.fct.instopp && arg.fct.rawop == this) flatten_args(arg.termlist)
      else List(arg))

  /**
   * The arguments of a pattern's application of this operation with every nested application of it
   * spliced in, keeping the order: f(f(a, b), c) gives a, b, c.
   */
  def flatten_op(args: List[Expr]): List[Expr] = flatten_args(args)

  /** The same for the arguments of an actual term. */
  def flatten_a_op(args: List[Expr]): List[Expr] = flatten_args(args)
}
