/*
 * Lists the free variables of an assignment's right side; random assignments have none.
 */
package kiv.expr

import kiv.prog._

trait FreeAssign { this: Assign =>
  def free_assignterm: List[Xov] = this match {
	case Asg(_, term)        => term.trans_prog_h.toList.distinct
	case Casg(_, chooseterm) => chooseterm.free
	case _: Rasg             => Nil
  }
}
