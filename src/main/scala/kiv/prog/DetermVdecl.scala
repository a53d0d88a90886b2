/*
 * Classifies a declaration as deterministic: Vardecl yes, Rvardecl no.
 */
package kiv.prog

trait DetermVdecl { this: Vdecl =>
  def determp : Boolean = this match {
    case Vardecl(_, _) => true
    case _ : Rvardecl => false
    }
}
