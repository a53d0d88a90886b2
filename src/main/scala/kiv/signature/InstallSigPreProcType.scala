package kiv.signature

import kiv.parser.{Parse, PreProcType}
import kiv.prog.ProcType

trait InstallSigPreProcType {
  self : PreProcType =>

  /**
   * The procedure type with the types of the parameters and of the result in the signature of
   * the parser pa.
   */
  def preproctypetoproctype(pa : Parse) : ProcType =
    ProcType(self.svalueparams.map(_.pretypetotype(pa)), self.svarparams.map(_.pretypetotype(pa)),
      self.soutparams.map(_.pretypetotype(pa)), self.resulttype.pretypetotype(pa))
}
