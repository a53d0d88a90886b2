/*
 * Turns parsed generator sorts and operations into a Gen.
 */
package kiv.parser

import kiv.expr.{NumOp, Type}
import kiv.spec.Gen
import kiv.util.KivType

case class PreGen(pregensortlist: List[Type], pregenoplist: List[NumOp], prefreep: Boolean) extends KivType {
    /**
     * Constants and numerals go in one list, and every other operation is cast to Op.
     */
    def pregentogen : Gen = kiv.spec.GenConstrs.mkgen(pregensortlist, pregenoplist.filter(x => x.constp || x.numeralp),
      pregenoplist.filterNot(x => x.constp || x.numeralp).map(_.asInstanceOf[kiv.expr.Op]),prefreep)
}
