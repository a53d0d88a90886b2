/*
 * Turns an actual parameter list into a pattern, replacing static variables with their
 * metavariables.
 */
package kiv.expr

import kiv.prog.Apl
import kiv.mvmatch._

trait VariablesApl {this:Apl =>


  def mvtize_tlapl_h(ali:List[(Xov,Termmv)]) : PatApl = {PatApl(this.avalueparams.map(_.mvtize_h_pexpr(ali)), this.avarparams.map(v => v.mvtize_h(ali)),
      this.aoutparams.map(v => v.mvtize_h(ali)))}

}
