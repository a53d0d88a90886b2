/*
 * Adjoins a procedure directly, or walks an expression, depending on which alternative is held.
 */
package kiv.signature

import kiv.module.{Isproc, Exprorproc, Isexpr}

trait CurrentsigExprorproc {
  self : Exprorproc =>

  def cursig(sht : Currentsig) : Currentsig =  self match {
    case Isproc(proc) => Currentsig.cursig_adjoin(proc.procsym, proc, sht)
    case Isexpr(expr) => expr.cursig(sht)
  }

}
