package kiv.tl

import kiv.prog.{Await, Bcall, Call, Pblocked, Proc, Procdecl, Prog}

/**
 * Temporal-logic functions on programs.
 */
trait TLFctProg {
  this: Prog =>

  /** The programs that this program is built from (its direct subprograms), in order. */
  def tl_subprogs: List[Prog] = factors.flatMap {
    case p: Prog => List(p)
    case l: List[_] => l.collect { case p: Prog => p }
    case _ => Nil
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
