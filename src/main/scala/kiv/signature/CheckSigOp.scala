package kiv.signature

import kiv.expr.Op
import kiv.instantiation.Unify

trait CheckSigOp { this: Op =>

  /* in the following: need only conceder types, priorities, and symbol category (op, proc,
     sortvar). */

  /* two ops are overloadable if they always can stand in a relation to one
     another, can be put into a term and still be separated from each other
     again by parsing. */
  def overloadable(rop: Op, outfixp: Boolean): Boolean = {
    (this eq rop) || {
      //First test the priosymbols
      val priotest = (this.prioint == rop.prioint) ||
        (if (outfixp) (this.prioint == -rop.prioint && (this.prioint == -2 || this.prioint == 2))
        else ((this.prioint == 0 && ((rop.prioint == 1 && rop.typ.typelist.length == 1) || rop.prioint == 16)) ||
          (rop.prioint == 0 && ((this.prioint == 1 && this.typ.typelist.length == 1) || this.prioint == 16))))
      // Priorities must match. Outfix ops may also use opposite priorities 2 and -2. Non-outfix
      // priority 0 pairs with priority 16 or with a one-argument priority-1 op. Any other pair is
      // not overloadable.
      if (!priotest) false
      else {
        val ty = this.typ
        val rty = rop.typ
        val opname = this.opsym.name
        val p = this.prioint
        // Unifying types cannot be told apart after parsing, so they conflict. Non-function types,
        // a shared result type object or non-unifying argument lists keep the ops apart.
        val typtest =
          //First test if the types unify.
          if (ty.unifies_type(rty)) false
          else if (!ty.funtypep || !rty.funtypep || ((ty.typ eq rty.typ))) true
          else if (!Unify.unifies_typelist(ty.typelist, rty.typelist)) true
          else if (((outfixp && p == 0) ||
            (!outfixp && p == 1 && this.typ.typelist.length == 1)) &&
            ty.typ.funtypep && rty.typ.funtypep &&
            !Unify.unifies_typelist(ty.typ.typelist, rty.typ.typelist)) true
          else (opname == "×" && p != 0) ||
            (opname == "⌝" && p == 0) ||
            (opname == "}" && p == 0)

        //Same test based on equality of types instead of unification.
        val typtest1 =
          if (ty == rty) false
          else if (!ty.funtypep || !rty.funtypep || ((ty.typ eq rty.typ))) true
          else if (ty.typelist != rty.typelist) true
          else if (((outfixp && p == 0) ||
            (!outfixp && p == 1 && this.typ.typelist.length == 1)) &&
            ty.typ.funtypep && rty.typ.funtypep &&
            ty.typ.typelist != rty.typ.typelist) true
          else (opname == "×" && p != 0) ||
            (opname == "⌝" && p == 0) ||
            (opname == "}" && p == 0)
        if (typtest1 != typtest) {
          val zz = 1
        }
        // Only the unification-based result decides; typtest1 does not change it.
        typtest
      }

    }
  }

  /**
   * Returns the ops in rops that cannot coexist with this op.
   */
  def confl_ops(rops: List[Op], outfixp: Boolean): List[Op] =
    rops.filterNot(rop => overloadable(rop, outfixp))

  def confl_ops_old(rops: List[Op], outfixp: Boolean): List[Op] =
    rops.filterNot(rop => {
      //First test the priosymbols
      val priotest = (this.prioint == rop.prioint) ||
        (if (outfixp) (this.prioint == -rop.prioint && (this.prioint == -2 || this.prioint == 2))
        else ((this.prioint == 0 && ((rop.prioint == 1 && rop.typ.typelist.length == 1) || rop.prioint == 16)) ||
          (rop.prioint == 0 && ((this.prioint == 1 && this.typ.typelist.length == 1) || this.prioint == 16))))
      if (!priotest) false
      else {
        val ty = this.typ
        val rty = rop.typ
        val opname = this.opsym.name
        val p = this.prioint
        //First test if the types are equal.
        if (ty == rty) false
        else (!ty.funtypep || !rty.funtypep || ((ty.typ eq rty.typ))) ||
          (ty.typelist != rty.typelist) ||
          (((outfixp && p == 0) ||
            (!outfixp && p == 1 && this.typ.typelist.length == 1)) &&
            ty.typ.funtypep && rty.typ.funtypep &&
            ty.typ.typelist != rty.typ.typelist) ||
          (opname == "×" && p != 0) ||
          (opname == "⌝" && p == 0) ||
          (opname == "}" && p == 0)
      }
    })

  /**
   * Checks each pair once: the head against the rest, then the tail recursively. An op can be
   * listed more than once, so the caller applies distinct_eq.
   */
  def confl_ops_loop(rops: List[Op], outfixp: Boolean): List[Op] = {
    val conflops = this.confl_ops(rops, outfixp)
    (if (conflops.isEmpty) Nil else this :: conflops) :::
      (if (rops.isEmpty) Nil else rops.head.confl_ops_loop(rops.tail, outfixp))
  }

}
