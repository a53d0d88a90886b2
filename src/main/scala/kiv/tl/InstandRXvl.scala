package kiv.tl

import kiv.expr.Xov
import kiv.instantiation.Instlist
import kiv.util.KivType

/**
 * What the test of a lemma rule (Lem) finds: the instantiation of the lemma's variables that
 * makes it match the formula, and the variables of the lemma that the match leaves open, renamed
 * apart from the goal.
 */
case class InstandRXvl(theinst: Instlist, therxvl: List[Xov]) extends KivType
