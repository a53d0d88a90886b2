/*
 * Pairs two pre-parsed program expressions with builders for a Prog and a PatComp pattern.
 */
package kiv.parser

import kiv.expr.PExpr
import kiv.mvmatch.{PatComp, PatPExpr, PatProg}
import kiv.prog.{Prog, ProgConstrs}

case class PreComp(prog1: PrePExpr, prog2: PrePExpr) extends BinaryPreProg {
	val progToken: Option[StringAndLocation] = None
	/**
	 * The result type is the general Prog, not a specific subclass.
	 */
	def prog_constr: (PExpr, PExpr) => Prog = ProgConstrs.mkcomp(_, _)
	def patprog_constr: (PatPExpr, PatPExpr) => PatProg = new PatComp(_, _)
}
