package kiv.instantiation

import kiv.expr.Expr
import kiv.util.KivType

/**
 * The formulas to compare with, sorted by kind: diamonds (and negated boxes), predicates,
 * equations, boolean expressions and the rest. Each formula is paired with whether it stands in
 * the antecedent.
 */
case class Fssorted(fsdias : List[(Expr, Boolean)],
                    fspreds : List[(Expr, Boolean)],
                    fseqs : List[(Expr, Boolean)],
                    fsbxps : List[(Expr, Boolean)],
                    fsrest : List[(Expr, Boolean)])
    extends KivType
       with FindInstsBasicFssorted
       with FindInstsFssorted
       with FindSubstitutionsFssorted
