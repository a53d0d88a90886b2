/*
 * Bundles a matching result: expressions paired with integers, an instantiation and two Boolean
 * flags.
 */
package kiv.instantiation

import kiv.util._
import kiv.expr._



case class Instres(notmatchedfmas : List[(Expr,Int)],
                   instreslist : Instlist,
                   substresperfectp : Boolean,
                   substrescompletep : Boolean) 
    extends KivType
       with FindInstsBasicInstres
