/*
 * Pairs two pre-parsed program expressions with builders for an Spar and a PatSpar pattern.
 */
package kiv.parser

import kiv.expr.PExpr
import kiv.mvmatch.{PatPExpr, PatProg, PatSpar}
import kiv.prog.{ProgConstrs, Spar}

case class PreSpar(prog1: PrePExpr, prog2: PrePExpr) extends BinaryPreProg {
	/**
	 * No token is stored, so progToken is always None.
	 */
	val progToken: Option[StringAndLocation] = None
	def prog_constr: (PExpr, PExpr) => Spar = ProgConstrs.mkspar(_, _)
	def patprog_constr: (PatPExpr, PatPExpr) => PatProg = new PatSpar(_, _)
}
