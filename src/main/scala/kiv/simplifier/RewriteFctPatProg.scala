/*
 * Maps each pattern program to a Hashval by matching on its pattern class, mirroring
 * RewriteFctProg case for case so that a pattern and the programs it matches get the same key; a
 * PatCP hands over to the concrete program's key.
 */
package kiv.simplifier

import kiv.mvmatch._
import kiv.prog.{Abort, Pblocked, Skip}
import kiv.util.Hashval
import kiv.util.Hashval._

/**
 * The key of a pattern program's leading construct, the same as the one of the programs it
 * matches (RewriteFctProg); a meta variable or a program given as a whole matches any program.
 */
trait RewriteFctPatProg { this: PatProg =>

  def rw_hash_string_patprog: Hashval = this match {
    // Both pattern assignment forms and Parasgmv share the single assignment key.
    case _: PatParasg1 | _: PatParasg3 | _: Parasgmv => hashval_parasg
    case _: PatComp => hashval_comp
    case _: PatIf0 => hashval_if
    case _: PatItlif0 => hashval_itlif
    case _: PatWhile => hashval_while
    case _: PatItlwhile => hashval_itlwhile
    case _: PatLoop => hashval_loop
    case _: PatWhen => hashval_when
    case _: PatCall => hashval_call
    case _: PatBcall => hashval_bcall
    case _: PatLet => hashval_let
    case _: PatItllet => hashval_itllet
    case _: PatMatchProg => hashval_matchprog
    // Uses == with Abort: a choose pattern whose second branch is Abort is keyed as
    // hashval_choose, and any other as hashval_fullchoose.
    case c: PatChoose => if (c.patprog2 == Abort) hashval_choose else hashval_fullchoose
    case c: PatItlchoose => if (c.patprog2 == Abort) hashval_itlchoose else hashval_fullitlchoose
    // None, Some(true) and Some(false) of the fairness option choose the plain, fair and non-fair
    // forall keys.
    case f: PatForall => f.patoptrgfair match {
      case None => hashval_forall
      case Some(true) => hashval_forall_fair
      case Some(false) => hashval_forall_nfair
    }
    case Skip => hashval_skip
    case Abort => hashval_abort
    case Pblocked => hashval_pblocked
    // Each interleaving variant is its own pattern class here, whereas RewriteFctProg splits
    // IntPar by its fair flag and precedence.
    case _: PatIpar => hashval_ipar
    case _: PatIparl => hashval_iparl
    case _: PatIparr => hashval_iparr
    case _: PatIparlb => hashval_iparlb
    case _: PatIparrb => hashval_iparrb
    case _: PatNfipar => hashval_nfipar
    case _: PatNfiparl => hashval_nfiparl
    case _: PatNfiparr => hashval_nfiparr
    case _: PatNfiparlb => hashval_nfiparlb
    case _: PatNfiparrb => hashval_nfiparrb
    case _: PatSpar => hashval_spar
    case _: PatApar => hashval_apar
    case _: PatRpar => hashval_rpar
    case _: PatAwait => hashval_await
    case _: PatPor => hashval_por
    case _: PatItlpor => hashval_itlpor
    case _: PatAtomic => hashval_atomic
    case _: PatReturnProg | _: PatReturnAsg => hashval_return
    case _: PatLabprog => hashval_labeled
    case _: PatPstar => hashval_pstar
    case _: PatThrow0 => hashval_throw
    case _: PatTryCatch => hashval_try
    case _: PatExprprog => hashval_exprprog
    // A concrete program embedded in a pattern takes its key from RewriteFctProg.
    case p: PatCP => p.prog.rw_hash_string_prog
    case _ => hashval_none
  }
}
