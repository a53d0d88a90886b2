package kiv.rule

import kiv.expr.{Ap, Expr, Op, Type}
import kiv.prog.Assign
import kiv.spec.Spec

/**
 * The heap side of the assignment rules (AssignRule, option useheapasgp). A heap sort is a sort
 * whose type constructor is the heap library's "heap". An assignment of a new value to a variable
 * of a heap sort is described by a cong operation of that sort, a binary predicate relating the
 * new heap to the assigned term; each reference the term stores into must be covered by a
 * separation formula of the antecedent.
 */
object HeapFct {

  def heapsortp(ty: Type): Boolean = ty.tyapp && ty.tyco.tycosym.name == "heap"

  /**
   * The cong operations of the specification: its binary predicates, other than equality, over two
   * arguments of one heap sort (the first of them decides the sort).
   */
  def congops_of_spec(spec: Spec): List[Op] =
    spec.specops.filter(op => {
      val ty = op.typ
      ty.funtypep && !op.eqopp && (ty.typ eq kiv.signature.GlobalSig.bool_type) &&
        ty.typelist.lengthCompare(2) == 0 && (ty.typelist.head eq ty.typelist(1)) && heapsortp(ty.typelist.head)
    })

  /**
   * The heap references written by a heap assignment: for each store h0[r, ...] in the assigned
   * term (an application whose first argument is a heap of the variable's sort, as is its result,
   * and that has more arguments than a reference), the reference r with the heap h0 it is stored
   * into.
   */
  def hr_of_asg(asg: Assign): List[(Expr, Expr)] = {
    val heapty = asg.vari.typ
    def stores(t: Expr): List[(Expr, Expr)] = t match {
      case Ap(fct, args) =>
        val here =
          if ((t.typ eq heapty) && args.lengthCompare(3) >= 0 && (args.head.typ eq heapty)) List((args(1), args.head))
          else Nil
        here ::: (fct :: args).flatMap(stores)
      case _ => Nil
    }
    stores(asg.termAsExpr).distinct
  }

  /** The terms that the equations make equal to term (term itself included), closed transitively. */
  def eqclos(term: Expr, eqs: List[Ap]): List[Expr] = {
    def close(known: List[Expr]): List[Expr] = {
      val more = eqs.flatMap(eq =>
        if (known.contains(eq.term1)) List(eq.term2)
        else if (known.contains(eq.term2)) List(eq.term1)
        else Nil).filterNot(known.contains)
      if (more.isEmpty) known else close(known ::: more.distinct)
    }
    close(List(term))
  }

  private def occursp(sub: Expr, t: Expr): Boolean =
    t == sub || (t match {
      case Ap(fct, args) => occursp(sub, fct) || args.exists(occursp(sub, _))
      case _ => false
    })

  /**
   * Whether the antecedent formula is a separation formula for the reference: a formula about one
   * of the heaps (its last argument) in which the reference occurs.
   */
  def is_sepfma_for(fma: Ap, ref: Expr, heaps: List[Expr]): Boolean =
    fma.termlist.nonEmpty && heaps.contains(fma.termlist.last) &&
      (occursp(ref, fma.fct) || fma.termlist.init.exists(occursp(ref, _)))
}
