/*
 * Maps a procedure declaration's procedure, formal parameters and body. It returns this when all
 * three are the same objects and otherwise rebuilds through mkprocdecl. apply_morphism adds a
 * Typeerror as the orl alternative.
 */
package kiv.spec

import kiv.prog.{ProcPdlConstrs, Procdecl}
import kiv.util.Basicfuns.orl
import kiv.util.Typeerror

trait ApplyMorphismProcdecl {

  self: Procdecl =>
  def ap_morphism(morphism: Morphism): Procdecl = {

    val sproc = proc.ap_morphism(morphism)
    val sfpl = fpl .ap_morphism(morphism)
    val sprog = prog.ap_morphism(morphism)

    if ((proc eq sproc)
        && (prog eq sprog)
        && (fpl eq sfpl)) this
    else ProcPdlConstrs.mkprocdecl(sproc, sfpl, sprog)
  }

  def apply_morphism(morphism: Morphism): Procdecl =
    orl(ap_morphism(morphism), { throw Typeerror(List("apply-morphism-on-procdecl")) })

}
