package kiv.signature

import kiv.expr.TyCo
import kiv.parser.PreSigTyCo

trait InstallSigPreSigTyCo {
  self : PreSigTyCo =>

  /**
   * The type constructor that this definition declares.
   */
  def presigtycototyco : TyCo = GlobalSig.add_cached_entry(TyCo(self.symloc.sym, self.arity))
}
