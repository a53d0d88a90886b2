/*
 * A named declaration of a procedure with a comment. It reports itself through declarationp, hands
 * printing to the environment's prep_declaration, and takes its procedure from the wrapped
 * Procdecl.
 */
package kiv.prog

import kiv.printer.{Prepobj, Prepenv}

case class Declaration(override val declname: String,
                       override val declprocdecl: Procdecl,
                       override val declcomment: String)
    extends Anydeclaration /* declname declprocdecl declcomment */ {

  override def declarationp: Boolean = true

  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_declaration(container, pos, this)
  override def declproc = declprocdecl.proc;

}
