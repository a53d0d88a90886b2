/*
 * A declaration like the plain one that also carries a property list. It answers true to
 * extdeclarationp, passes printing to prep_extdeclaration, and reads its procedure from
 * declprocdecl.
 */
package kiv.prog

import kiv.printer.{Prepobj, Prepenv}

import kiv.spec.Property

case class Extdeclaration(override val declname: String, //inherited
                          override val declprocdecl: Procdecl,
                          override val declpropertylist: List[Property],
                          override val declcomment: String)
    extends Anydeclaration /* declname declprocdecl declpropertylist declcomment */ {

  override def extdeclarationp: Boolean = true

  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_extdeclaration(container, pos, this)
  override def declproc = declprocdecl.proc

}
