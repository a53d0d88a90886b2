package kiv.expr

import kiv.prog.Prog

/**
 * This trait adds no members; its self-type only limits which type may mix it in.
 */
trait FuturevarsProg {
  self: Prog =>

}
