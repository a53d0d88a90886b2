/*
 * Collects an assignment's variables. The target variable comes first, then, for Asg and Casg, the
 * right-hand side's variables. Rasg adds only the target.
 */
package kiv.expr

import kiv.prog._
import kiv.util.Primitive._

trait VarsAssign {self : Assign =>

    def vrs_assignvar(vars:List[Xov]):List[Xov] = 
        adjoin_eq(self.vari,vars)

    def vrs(vars : List[Xov]) : List[Xov] = 
        this match {
            case Asg(v, t) => t.vrs(adjoin_eq(v,vars)) 
            case Rasg(v) => adjoin_eq(v,vars) 
            case Casg(v, ct) => ct.vrs(adjoin_eq(v,vars)) 
        }
}
