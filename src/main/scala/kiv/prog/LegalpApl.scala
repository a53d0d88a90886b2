/*
 * Checks a call's actual parameters: value parameters must pass leglp, and reference and output
 * parameters must be unprimed PL expressions, otherwise Legalp.reason is set.
 */
package kiv.prog

import kiv.expr.{Expr, PExpr}

trait LegalpApl { self: Apl =>
  def legalp: Boolean =
      if (!avalueparams.forall((x : PExpr) => x.leglp)) false
      else if (!avarparams.forall((x:Expr) => x.unprimedplfmap))
        return { Legalp.reason = "Reference parameters "+avarparams+" of call are not unprimed pl expressions"; false }
      else if (!aoutparams.forall((x:Expr) => x.unprimedplfmap))
        return { Legalp.reason = "Output parameters "+aoutparams+" of call are not unprimed pl expressions";
          false }
      else true
}

//end LegalpApl
