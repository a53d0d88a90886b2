/*
 * Applies mvtise_patspec to each variable of a pattern variable list.
 */
package kiv.command
import kiv.expr._
import kiv.mvmatch._

trait PatternsPatVl {
  self: PatVl =>
    def mvtise_patspec(vars: List[Xov], mvs: List[PatExpr]) : PatVl =
          self match {case pvl : PatVl1 => PatConstrs.mkpatvl1(pvl.patvarlist1.map(_ mvtise_patspec(vars, mvs)))
             // The list metavariable vlmv between the two lists is kept as is; other list kinds
             // return self.
             case pvl : PatVl3 => {val vlmv = pvl.vlmv; 
             PatConstrs.mkpatvl3(pvl.patvarlist1.map(_ mvtise_patspec(vars, mvs)), vlmv, pvl.patvarlist2.map(_ mvtise_patspec(vars, mvs)))
             }
             case _ => self
            }
}
