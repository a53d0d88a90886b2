/*
 * Renames a procedure through the first procrenp entry whose proc is this one by eq; without a
 * match the procedure is returned unchanged. apply_morphism makes the same call.
 */
package kiv.spec

import kiv.prog.{Proc}

trait ApplyMorphismProc {
  self: Proc =>

  def ap_morphism(morphism: Morphism): Proc = {
    val optpr = morphism.procrenlist.find(x => x.procrenp && (x.proc eq self))
    if (optpr.isEmpty) self
    else optpr.get.renproc
  }

  def apply_morphism(x1: Morphism): Proc =
    ap_morphism(x1)
}
