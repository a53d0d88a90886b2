/*
 * Pattern forms of exception handlers: one tied to a pattern operation, one default handler, each
 * carrying a pattern program body.
 */
package kiv.mvmatch

import kiv.util.KivType

/**
 * Mixes in pattern matching and pattern application traits and is a Pat over
 * kiv.prog.ExceptionHandler.
 */
abstract class PatExceptionHandler extends KivType with ApplyPatMatchPatExceptionHandler with CompApplyPatMatchPatExceptionHandler with PatMatchingPatExceptionHandler with CompPatMatchingPatExceptionHandler with Pat[kiv.prog.ExceptionHandler] 






case class PatOpHandler(op:PatOp, prog:PatPExpr) extends PatExceptionHandler

case class PatDefaultHandler(prog:PatPExpr) extends PatExceptionHandler
