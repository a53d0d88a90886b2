/*
 * Collects a variable declaration's variables. vrs adds the declared variable, then, for Vardecl,
 * its initial term's variables. The two helpers split this into a variable-only part and a
 * term-only part, and an Rvardecl has no term.
 */
package kiv.expr

import kiv.prog._
import kiv.util.Primitive._

trait VarsVdecl {self : Vdecl =>

    def vrs(vars:List[Xov]):List[Xov] =
        this match {
            case Vardecl(v, t) => t.vrs(adjoin_eq(v,vars)) 
            case Rvardecl(v) => adjoin_eq(v, vars)
        }

    def vrs_vdeclvar(vars:List[Xov]):List[Xov] =
        this match {
            case Vardecl(v, _) => adjoin_eq(v, vars)
            case Rvardecl(v) => adjoin_eq(v, vars)
        }

    def vrs_vdeclterm(vars:List[Xov]):List[Xov] =
        this match {
            case Vardecl(_, t) => t.vrs(vars)
            case Rvardecl(_) => vars
        }
}
