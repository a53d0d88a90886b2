package kiv.tl

import kiv.prog.{Exprprog, Prog}

/**
 * Whether a program takes steps: an expression program is judged by its formula, as a formula
 * program is; a compound program has a step if one of its parts has, and runs if all of its parts
 * run.
 */
trait HasStepsProg {
  this: Prog =>

  def prg_has_step: Boolean = this match {
    case Exprprog(fma) => fma.unprimedplfmap
    case _ => tl_subprogs.isEmpty || tl_subprogs.exists(_.prg_has_step)
  }

  def prg_has_run: Boolean = this match {
    case Exprprog(fma) => fma.unprimedplfmap
    case _ => tl_subprogs.forall(_.prg_has_run)
  }
}
