/*
 * Holds the parse of two labelled programs run interleaved. A fairness flag and a precedence
 * choose which constructor builds the program or pattern from the converted parts.
 */
package kiv.parser

import kiv.prog.{Prog, ProgConstrs, IntParPrecedence}
import kiv.prog.{PrecLeft,PrecRight,PrecSame,PrecLeftBlocked,PrecRightBlocked}
import kiv.expr.{Expr, PExpr}
import kiv.mvmatch.{PatExpr, PatPExpr, PatProg, PatIpar, PatNfipar, PatIparl, PatNfiparl, PatIparr, PatNfiparr, PatIparlb, PatNfiparlb, PatIparrb, PatNfiparrb}

case class PreIntPar(label1: PreExpr, prog1: PrePExpr,label2: PreExpr,  prog2: PrePExpr, fair : Boolean, 
                     precedence: IntParPrecedence) extends Interleaving {
  /**
   * The flag and precedence go unchanged to ProgConstrs.mkintpar, so the returned function takes
   * only the two labels and programs.
   */
  def prog_constr : ((Expr, PExpr, Expr, PExpr) => Prog) = 
    (l1, p1, l2, p2) => ProgConstrs.mkintpar(l1, p1, l2, p2, fair, precedence)
  // fair and non-fair pattern constructors for each precedence
  def patprog_constr : ((PatExpr, PatPExpr, PatExpr, PatPExpr) => PatProg) = precedence match {
      // For example, PrecLeft with fair false yields PatNfiparl.apply.
      case PrecSame => if (fair) PatIpar.apply else PatNfipar.apply
      case PrecLeft => if (fair) PatIparl.apply else PatNfiparl.apply
      case PrecRight => if (fair) PatIparr.apply else PatNfiparr.apply
      case PrecLeftBlocked => if (fair) PatIparlb.apply else PatNfiparlb.apply
      case PrecRightBlocked => if (fair) PatIparrb.apply else PatNfiparrb.apply
    }
  }
