package kiv.spec

import kiv.expr.{Op, Xov}
import kiv.util.Basicfuns.fail

trait MorphismFctSelector {
  this: Selector =>

  def apply_morphism(mo: Morphism): Selector = {
    val renfct = selectorfct.ap_morphism_op(mo)
    if (renfct eq selectorfct) this else Selector(renfct, selectorcomment)
  }

  /**
   * The selectors that this selector is mapped to (one per component of its mapped result); fails
   * unless it is mapped to operations only.
   */
  def apply_mapping(map: Mapping, gvars: List[Xov], avars: List[Xov]): List[Selector] = {
    val (mprog, mexprs) = selectorfct.toInstOp.apply_mapping(map, gvars, avars)
    if (!mprog.skipp || !mexprs.forall(e => e.instopp && e.rawop.opp)) fail
    mexprs.map(e => if (e.rawop eq selectorfct) this else Selector(e.rawop.asInstanceOf[Op], selectorcomment))
  }
}
