/*
 * Looks up a NumOp among the morphism's operation renamings in two ways. A plain lookup takes
 * oprenp entries matched by eq and yields one result. An extended lookup also accepts extoprenp
 * entries, matched by ==, and may yield several.
 */
package kiv.spec

import kiv.expr.{NumOp, Op}
import kiv.printer.Prettyprint.lformat
import kiv.util.Primitive.copy_list
import kiv.util.Typeerror

trait ApplyMorphismNumOp {
  self :NumOp =>
  /**
   * Returns a copy of renoplist whenever an entry matches, including an oprenp one, unlike
   * apply_extmorphism_numop, which then takes renop.
   */
  def apply_extmorphism_anyop(morphism:Morphism) : List[NumOp] = {
    val optor = morphism.symrenlist.find(opren => (opren.oprenp || opren.extoprenp) && opren.op == self)
    if(optor.isEmpty) List(self)
    else copy_list(optor.get.renoplist) }

  def ap_morphism_numop(morphism : Morphism) : NumOp = {
    val optor = morphism.symrenlist.find(x => x.oprenp && (x.op eq self))
    if(optor.isEmpty) self
    else optor.get.renop
  }

  def apply_extmorphism_numop(morphism:Morphism) : List[NumOp] = {
    val optor = morphism.symrenlist.find(opren => (opren.oprenp || opren.extoprenp) && opren.op == self)
    if(optor.isEmpty) List(self)
    else if(optor.get.oprenp) List(optor.get.renop)
    else optor.get.renoplist }

  /**
   * Fails with a Typeerror unless self is an Op, then uses the Op renaming.
   */
  def apply_morphism_anyop(obj : Morphism) : Op = {
    if ( ! self .opp )
            throw Typeerror(List(lformat("Non-operation ~A", self), "Type error in apply_morphism"))
     else  self .asInstanceOf[Op].ap_morphism_op(obj)

  }

}
