package kiv.tlrule

import kiv.prog.Prog

/**
 * The program side of the atomic-call rules (AtomicCall): a program mixes it in so that those
 * rules can take it apart; they need no member of their own here.
 */
trait AtomicCallProg {
  this: Prog =>
}
