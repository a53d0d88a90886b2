package kiv.instantiation

import kiv.expr.Expr
import kiv.util.KivType

/**
 * A substitution found for a goal: the formulas left unmatched, each with its weight, the
 * substitution, and whether it is perfect and complete (the counterpart of Instres).
 */
case class Substres(notmatchedfmas : List[(Expr, Int)],
                    substreslist : Substlist,
                    substresperfectp : Boolean,
                    substrescompletep : Boolean)
    extends KivType
       with FindSubstsBasicSubstres
