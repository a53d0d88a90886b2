/*
 * mksignature passes its five lists straight to Signature, and mkcsignature passes five lists of
 * entries paired with comment strings straight to Csignature, unchanged and unchecked.
 */
package kiv.signature

import kiv.expr.{Op, TyCo, Xov}
import kiv.prog.Proc

object SigConstrs {

  def mksignature(sorts: List[TyCo], ops: List[Op], procs: List[Proc], vars: List[Xov], pops: List[Op]): Signature =
    Signature(sorts, ops, procs, vars, pops)

  def mkcsignature(sortcomments: List[(TyCo, String)], opcomments: List[(Op, String)],
                   proccomments: List[(Proc, String)], varcomments: List[(Xov, String)],
                   popcomments: List[(Op, String)]): Csignature =
    Csignature(sortcomments, opcomments, proccomments, varcomments, popcomments)
}
