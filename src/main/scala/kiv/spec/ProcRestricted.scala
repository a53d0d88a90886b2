/*
 * Pairs a procedure with an expression that restricts it.
 */
package kiv.spec

import kiv.expr.Expr
import kiv.prog.Proc

case class ProcRestricted(proc: Proc, restriction: Expr) extends ApplyMorphismProcRestricted
