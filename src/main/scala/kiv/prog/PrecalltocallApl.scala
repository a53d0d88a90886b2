package kiv.prog

import kiv.expr.PExpr
import kiv.util.Primitive.smapcar

trait PrecalltocallApl { self: Apl =>
  /**
   * Replaces the precalls in the value parameters by calls; var and out parameters are variables
   * or access forms and hold no programs.
   */
  def precall_to_call(call_li: List[Call], dataasmname: Option[String]): Apl = {
    val svals = smapcar((x: PExpr) => x.precall_to_call(call_li, dataasmname), self.avalueparams)
    if (svals eq self.avalueparams) self else Apl(svals, self.avarparams, self.aoutparams)
  }
}
