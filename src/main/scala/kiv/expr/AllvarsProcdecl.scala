/*
 * Walks prog first, then fpl, threading one accumulator; allvars recomputes on each call.
 */
package kiv.expr

import kiv.prog.Procdecl
import kiv.util.Destrfuns

trait AllvarsProcdecl {
  self: Procdecl =>
  def allvrs(vars: List[Xov]): List[Xov] = fpl.allvrs(prog.allvrs(vars))
  def allvars: List[Xov] = Destrfuns.nreverse(allvrs(Nil))
}
