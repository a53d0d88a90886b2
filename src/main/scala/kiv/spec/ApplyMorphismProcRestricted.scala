/*
 * Maps both the procedure and the restriction of a restricted procedure.
 */
package kiv.spec

trait ApplyMorphismProcRestricted {
  self : ProcRestricted =>
  def ap_morphism(morphism : Morphism) : ProcRestricted =
   ProcRestricted(self.proc apply_morphism morphism, self.restriction apply_morphism morphism)
}
