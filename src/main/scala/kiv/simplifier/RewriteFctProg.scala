/*
 * Gives each program the Hashval of its top construct by a single class match. A few constructs
 * are split further by a field: choose by its second branch, forall by its fairness option, and
 * IntPar by fairness and precedence. Unlisted programs get hashval_none.
 */
package kiv.simplifier

import kiv.prog._
import kiv.util.Hashval
import kiv.util.Hashval._

/** The key of a program's leading construct, under which the rules for it are found. */
trait RewriteFctProg { this: Prog =>

  def rw_hash_string_prog: Hashval = this match {
    case _: Parasg1 => hashval_parasg
    case _: Comp => hashval_comp
    case _: If0 => hashval_if
    case _: Itlif0 => hashval_itlif
    case _: While => hashval_while
    case _: Itlwhile => hashval_itlwhile
    case _: Loop => hashval_loop
    case _: When => hashval_when
    case _: Call => hashval_call
    case _: Bcall => hashval_bcall
    case _: Let => hashval_let
    case _: Itllet => hashval_itllet
    case _: MatchProg => hashval_matchprog
    // Example: a Choose whose prog2 equals Abort gets hashval_choose; with any other second branch
    // it gets hashval_fullchoose.
    case c: Choose => if (c.prog2 == Abort) hashval_choose else hashval_fullchoose
    case c: Itlchoose => if (c.prog2 == Abort) hashval_itlchoose else hashval_fullitlchoose
    case f: Forall => f.optrgfair match {
      case None => hashval_forall
      case Some(true) => hashval_forall_fair
      case Some(false) => hashval_forall_nfair
    }
    case Skip => hashval_skip
    case Abort => hashval_abort
    case Pblocked => hashval_pblocked
    // The pair picks one of ten keys, the fair ones from the hashval_ipar family and the unfair
    // ones from the hashval_nfipar family; for example, fair = false with PrecLeft yields
    // hashval_nfiparl.
    case ip: IntPar => (ip.fair, ip.precedence) match {
      case (true, PrecSame) => hashval_ipar
      case (true, PrecLeft) => hashval_iparl
      case (true, PrecRight) => hashval_iparr
      case (true, PrecLeftBlocked) => hashval_iparlb
      case (true, PrecRightBlocked) => hashval_iparrb
      case (false, PrecSame) => hashval_nfipar
      case (false, PrecLeft) => hashval_nfiparl
      case (false, PrecRight) => hashval_nfiparr
      case (false, PrecLeftBlocked) => hashval_nfiparlb
      case (false, PrecRightBlocked) => hashval_nfiparrb
    }
    case _: Spar => hashval_spar
    case _: Apar => hashval_apar
    case _: Rpar => hashval_rpar
    case _: Await => hashval_await
    case _: Por => hashval_por
    case _: Itlpor => hashval_itlpor
    case _: Atomic => hashval_atomic
    case _: ReturnProg | _: ReturnAsg => hashval_return
    // Annotated has a key of its own here, and no pattern case in RewriteFctPatProg yields
    // hashval_annotated.
    case _: Annotated => hashval_annotated
    case _: Labeled3 => hashval_labeled
    case _: Pstar => hashval_pstar
    case _: Throw0 => hashval_throw
    case _: TryCatch => hashval_try
    case _: Exprprog => hashval_exprprog
    case _ => hashval_none
  }
}
