/*
 * Maps a signature's sorts, operations, procedures, variables and poplist through a morphism. Each
 * sort goes through its polysort form, and smapcan collects all sorts of the mapped type, so one
 * sort may yield several. The signature is rebuilt unless every list is unchanged.
 */
package kiv.spec

import kiv.expr.{Op, TyCo, Xov}
import kiv.prog.Proc
import kiv.signature.Signature
import kiv.util.Primitive.{smapcan, smapcar}
import kiv.util.ScalaExtensions._

trait ApplyMorphismSignature {
  self: Signature =>
  def ap_morphism(obj: Morphism): Signature = {

    val rensortlist = smapcan((so: TyCo) => so.toPolysort.ap_morphism(obj).sorts_of_type, sortlist)
    // operations renamed to non-operations are dropped from the operation list
    val renoplist = oplist.map((op: Op) => op.ap_morphism_op_numok(obj)).filterType[Op]
    val renproclist = smapcar((proc: Proc) => proc.ap_morphism(obj), proclist)
    val renvarlist = smapcar((vari: Xov) => vari.ap_morphism_xov(obj), varlist)
    val renpoplist = smapcar((pop: Op) => pop.ap_morphism_op(obj), poplist)

    if ((sortlist eq rensortlist)
        && (oplist == renoplist)
        && (proclist eq renproclist)
        && (varlist eq renvarlist)
        && (poplist eq renpoplist)) this
    else Signature(rensortlist, renoplist, renproclist, renvarlist, renpoplist)
  }
}
