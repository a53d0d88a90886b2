package kiv.spec

import kiv.expr.{NumOp, Type, Xov}
import kiv.util.Basicfuns.fail

trait MorphismFctMapping {
  this: Mapping =>

  /** The sorts (types) that the sort so is mapped to. */
  def map_sort_to_sortlist(so: Type): List[Type] = so.ap_hmap(sortmap)

  /** The sort so is mapped to exactly itself. */
  def is_idmapped_sort(so: Type): Boolean = map_sort_to_sortlist(so) == List(so)

  /**
   * The operations that the operation op is mapped to; fails unless it is mapped to operations
   * only (no program, no other expression).
   */
  def map_op_to_oplist(op: NumOp, spvars: List[Xov], avars: List[Xov]): List[NumOp] = {
    val (mprog, mexprs) = op.toInstOp.apply_mapping(this, spvars, avars)
    if (!mprog.skipp || !mexprs.forall(_.instopp)) fail
    mexprs.map(_.rawop)
  }
}
