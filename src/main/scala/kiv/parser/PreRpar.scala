/*
 * Pairs two pre-parsed program expressions with builders for an Rpar and a PatRpar pattern.
 */
package kiv.parser

import kiv.expr.PExpr
import kiv.mvmatch.{PatPExpr, PatProg, PatRpar}
import kiv.prog.{ProgConstrs, Rpar}

case class PreRpar(prog1: PrePExpr, prog2: PrePExpr) extends BinaryPreProg {
	val progToken: Option[StringAndLocation] = None
	def prog_constr: (PExpr, PExpr) => Rpar = ProgConstrs.mkrpar(_, _)
	/**
	 * A fresh PatRpar is built from the two PatPExpr values on each call.
	 */
	def patprog_constr: (PatPExpr, PatPExpr) => PatProg = new PatRpar(_, _)
}
