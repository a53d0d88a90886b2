/*
 * Declares an empty object and member-less traits whose self-types restrict each one to being
 * mixed into a single expression, program, sequent, assignment or match-case type.
 */
package kiv.expr

import kiv.prog.{Prog, Assign, MatchCase}

object FreeVarsOld {}

trait FreeExprOld {
  self: Expr =>

}

trait FreePExprOld {
  self: PExpr =>

}

trait FreeProgOld {
  self: Prog =>

}

trait FreeSeqOld {
  self: kiv.proof.Seq =>

}

trait TransExprOld {
  self: Expr =>

}

trait FreeAssignOld {
  self: Assign =>

}

trait FreeMatchCaseOld {
  self: MatchCase =>

}

trait FreePApOld {
  self: PAp =>

}
