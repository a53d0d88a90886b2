/*
 * Pairs two pre-parsed program expressions with builders for an Apar and a PatApar pattern.
 */
package kiv.parser

import kiv.expr.PExpr
import kiv.mvmatch.{PatApar, PatPExpr, PatProg}
import kiv.prog.{Apar, ProgConstrs}

case class PreApar(prog1: PrePExpr, prog2: PrePExpr) extends BinaryPreProg {
	/**
	 * No token is stored, so progToken is always None.
	 */
	val progToken: Option[StringAndLocation] = None
	def prog_constr: (PExpr, PExpr) => Apar = ProgConstrs.mkapar(_, _)
	def patprog_constr: (PatPExpr, PatPExpr) => PatProg = new PatApar(_, _)
}
