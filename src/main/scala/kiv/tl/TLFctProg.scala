package kiv.tl

import kiv.expr.{Expr, FormulaFct, PExpr}
import kiv.prog.{Await, Bcall, Call, Comp, Forall, IntPar, Pblocked, PrecLeft, PrecLeftBlocked, PrecRight, PrecRightBlocked, Proc, Procdecl, Prog, ReturnAsg}
import kiv.signature.GlobalSig
import kiv.util.Basicfuns.fail

/**
 * Temporal-logic functions on programs: the statement a program runs first and the program after
 * it, through sequential composition and through the side of an interleaving that is scheduled
 * (\<|| the left, ||> the right; \<||b: the left is blocked, so the right runs; ||b>: the
 * reverse). An interleaving that has not chosen a side yet is itself the leading statement.
 */
trait TLFctProg {
  this: Prog =>

  /** The programs that this program is built from (its direct subprograms), in order. */
  def tl_subprogs: List[Prog] = factors.flatMap {
    case p: Prog => List(p)
    case l: List[_] => l.collect { case p: Prog => p }
    case _ => Nil
  }

  private def tl_prog(p: PExpr): TLFctProg = p match {
    case q: Prog => q
    case _ => fail
  }

  def leading_stm: Prog = this match {
    case Comp(p1, _) => p1.leading_stm
    case ReturnAsg(None, body) => body.leading_stm
    case IntPar(_, p1, _, p2, _, prec) => prec match {
      case PrecLeft | PrecRightBlocked => p1.leading_stm
      case PrecRight | PrecLeftBlocked => p2.leading_stm
      case _ => this
    }
    case _ => this
  }

  // The program with its leading statement replaced by bagnew (removed for None) without a step;
  // None where nothing remains. A side of an interleaving that ends drops out with its label, a
  // body that returns no value where it ends.
  def repl_nostep(bagnew: Option[PExpr]): Option[PExpr] = this match {
    case Comp(p1, p2) => tl_prog(p1).repl_nostep(bagnew) match {
      case Some(q1) => Some(Comp(q1, p2))
      case None => Some(p2)
    }
    case ReturnAsg(None, body) => tl_prog(body).repl_nostep(bagnew).map(ReturnAsg(None, _))
    case IntPar(l1, p1, l2, p2, fair, prec) => prec match {
      case PrecLeft | PrecRightBlocked =>
        Some(tl_prog(p1).repl_nostep(bagnew).map(IntPar(l1, _, l2, p2, fair, prec)).getOrElse(p2))
      case PrecRight | PrecLeftBlocked =>
        Some(tl_prog(p2).repl_nostep(bagnew).map(IntPar(l1, p1, l2, _, fair, prec)).getOrElse(p1))
      case _ => bagnew
    }
    case _ => bagnew
  }

  def repl_leading_stm_nostep(bagnew: Option[PExpr]): PExpr = repl_nostep(bagnew).getOrElse(fail)

  // The same where the leading statement takes the step: an interleaving side that steps needs
  // the other side's label to fail (the scheduling label of the result), and afterwards neither
  // side is scheduled.
  private def repl_step(bagnew: Option[PExpr]): (Expr, Option[PExpr]) = this match {
    case Comp(p1, p2) =>
      val (lbl, q1) = tl_prog(p1).repl_step(bagnew)
      (lbl, Some(q1.map(Comp(_, p2)).getOrElse(p2)))
    case ReturnAsg(None, body) =>
      val (lbl, q) = tl_prog(body).repl_step(bagnew)
      (lbl, q.map(ReturnAsg(None, _)))
    case IntPar(l1, p1, l2, p2, fair, prec) => prec match {
      case PrecLeft =>
        val (lbl, q1) = tl_prog(p1).repl_step(bagnew)
        (FormulaFct.mk_t_f_con(FormulaFct.mk_t_f_neg(l2), lbl), Some(q1.map(IntPar(l1, _, l2, p2, fair, kiv.prog.PrecSame)).getOrElse(p2)))
      case PrecRight =>
        val (lbl, q2) = tl_prog(p2).repl_step(bagnew)
        (FormulaFct.mk_t_f_con(FormulaFct.mk_t_f_neg(l1), lbl), Some(q2.map(IntPar(l1, p1, l2, _, fair, kiv.prog.PrecSame)).getOrElse(p1)))
      case PrecLeftBlocked =>
        val (lbl, q2) = tl_prog(p2).repl_step(bagnew)
        (lbl, Some(q2.map(IntPar(l1, p1, l2, _, fair, kiv.prog.PrecSame)).getOrElse(p1)))
      case PrecRightBlocked =>
        val (lbl, q1) = tl_prog(p1).repl_step(bagnew)
        (lbl, Some(q1.map(IntPar(l1, _, l2, p2, fair, kiv.prog.PrecSame)).getOrElse(p2)))
      case _ => (GlobalSig.true_op, bagnew)
    }
    case _ => (GlobalSig.true_op, bagnew)
  }

  def repl_leading_stm_step(bagnew: Option[PExpr]): (Expr, PExpr) = {
    val (lbl, optprog) = repl_step(bagnew)
    (lbl, optprog.getOrElse(fail))
  }

  /**
   * The program where its leading await is blocked, and whether that takes a (blocked) step: a
   * blocked side of an interleaving lets the other side run (no step); where both sides are
   * blocked, or no other program can run, the whole program takes the blocked step.
   */
  def repl_leading_blawait: (PExpr, Boolean) = this match {
    case _: Await => (this, true)
    case Comp(p1, p2) =>
      val (q1, stepp) = tl_prog(p1).repl_leading_blawait
      (Comp(q1, p2), stepp)
    case ReturnAsg(None, body) =>
      val (q, stepp) = tl_prog(body).repl_leading_blawait
      (ReturnAsg(None, q), stepp)
    case IntPar(l1, p1, l2, p2, fair, prec) => prec match {
      case PrecLeft =>
        val (q1, stepp) = tl_prog(p1).repl_leading_blawait
        if (stepp) (IntPar(l1, p1, l2, p2, fair, PrecLeftBlocked), false) else (IntPar(l1, q1, l2, p2, fair, prec), false)
      case PrecRight =>
        val (q2, stepp) = tl_prog(p2).repl_leading_blawait
        if (stepp) (IntPar(l1, p1, l2, p2, fair, PrecRightBlocked), false) else (IntPar(l1, p1, l2, q2, fair, prec), false)
      case PrecLeftBlocked =>
        val (q2, stepp) = tl_prog(p2).repl_leading_blawait
        if (stepp) (IntPar(l1, p1, l2, q2, fair, kiv.prog.PrecSame), true) else (IntPar(l1, p1, l2, q2, fair, prec), false)
      case PrecRightBlocked =>
        val (q1, stepp) = tl_prog(p1).repl_leading_blawait
        if (stepp) (IntPar(l1, q1, l2, p2, fair, kiv.prog.PrecSame), true) else (IntPar(l1, q1, l2, p2, fair, prec), false)
      case _ => fail
    }
    case _ => fail
  }

  /** A forall whose rely-guarantee fairness annotation is optrgfair. */
  def forallp(optrgfair: Option[Boolean]): Boolean = this match {
    case Forall(_, _, _, fairness) => fairness == optrgfair
    case _ => false
  }

  /**
   * A program is nonblocking when no step of it can block: it contains no await and no pblocked,
   * and every procedure it calls (looked up in decls, each only once) is nonblocking.
   */
  def nonblockingp(decls: List[Procdecl], visited: List[Proc]): Boolean = this match {
    case _: Await => false
    case Pblocked => false
    case Call(proc, _) => call_nonblockingp(proc, decls, visited)
    case Bcall(proc, _, _) => call_nonblockingp(proc, decls, visited)
    case _ => tl_subprogs.forall(_.nonblockingp(decls, visited))
  }

  private def call_nonblockingp(proc: Proc, decls: List[Procdecl], visited: List[Proc]): Boolean =
    visited.contains(proc) ||
      decls.find(_.proc == proc).forall(decl => decl.prog match {
        case body: Prog => body.nonblockingp(decls, proc :: visited)
        case _ => true
      })
}
