/*
 * Adds the type constructors of a procedure type: the result type unless it equals unit_type, then
 * the output, var and value parameter types.
 */
package kiv.signature

import kiv.expr.Type
import kiv.prog.ProcType

trait CurrentsigProcType {
  self : ProcType =>

  def cursig(sht : Currentsig) : Currentsig = {
    Currentsig.cursig_list((x: Type, cs: Currentsig) => x.cursig(cs),
      self.mvalueparams,
      Currentsig.cursig_list((x: Type, cs: Currentsig) => x.cursig(cs),
        self.mvarparams,
        Currentsig.cursig_list((x: Type, cs: Currentsig) => x.cursig(cs),
          self.moutparams, if (self.resulttype == GlobalSig.unit_type) sht else self.resulttype.cursig(sht))))
  }
}
