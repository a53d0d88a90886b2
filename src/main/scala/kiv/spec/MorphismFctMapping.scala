package kiv.spec

import kiv.expr.{NumOp, Op, Type, Xov}
import kiv.util.Basicfuns.fail

trait MorphismFctMapping {
  this: Mapping =>

  /** The sorts (types) that the sort so is mapped to. */
  def map_sort_to_sortlist(so: Type): List[Type] = so.ap_hmap(sortmap)

  /** The sort so is mapped to exactly itself. */
  def is_idmapped_sort(so: Type): Boolean = map_sort_to_sortlist(so) == List(so)

  /**
   * The operations that the operation op is mapped to; fails unless it is mapped to operations
   * only (no program, no other expression, no numeral).
   */
  def map_op_to_oplist(op: NumOp, spvars: List[Xov], avars: List[Xov]): List[Op] = {
    val (mprog, mexprs) = op.toInstOp.apply_mapping(this, spvars, avars)
    if (!mprog.skipp || !mexprs.forall(e => e.instopp && e.rawop.opp)) fail
    mexprs.map(_.rawop.asInstanceOf[Op])
  }
}
