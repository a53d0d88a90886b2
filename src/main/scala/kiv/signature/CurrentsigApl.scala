/*
 * Adds a call's actual parameters to a signature, folding output, then var, then value parameters
 * in turn.
 */
package kiv.signature

import kiv.expr._
import kiv.prog._

trait CurrentsigApl {
  self : Apl =>

  def cursig(sht : Currentsig): Currentsig =
    Currentsig.cursig_list((x:PExpr, cs: Currentsig) => x.cursig(cs), self.avalueparams,
      Currentsig.cursig_list((x:Expr, cs: Currentsig) => x.cursig(cs), self.avarparams,
        Currentsig.cursig_list((x:Expr, cs: Currentsig) => x.cursig(cs), self.aoutparams, sht)))

}
