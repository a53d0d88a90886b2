/*
 * Gathers a procedure declaration's variables, body first and then formal parameters. The lazy
 * vars caches them, starting from an empty list.
 */
package kiv.expr

import kiv.prog.Procdecl
import kiv.util.Destrfuns.nreverse

trait VarsProcdecl { self : Procdecl =>

  def vrs(vars : List[Xov]) : List[Xov] =
    self.fpl.vrs(self.prog.vrs(vars))

  lazy val vars = nreverse(self.vrs(List()))

}
