package kiv.mvmatch

import kiv.expr.PExpr
import kiv.util.Basicfuns._

trait CompPatMatchingPatPAp {this:PatPAp =>

  // &?(:obj, :?cobj-papp,
  //   reduce-matchfs-list(cmatchmv-fs, cons(cobj->pfct, cobj->ptermlist), matcher),
  //   fail)
  def comp_patmatch : (PExpr, Mv.MVMatch) => Mv.MVMatch = {
    // The function pattern is put at the head so the list lines up with cobj.pfct::cobj.ptermlist
    // below.
    val cmatchmv_fs = (patpfct::patptermlist).map(_.comp_patmatch)
    (cobj, matcher) =>
      if (cobj.papp) CompPatMatching.reduce_matchfs_list(cmatchmv_fs, cobj.pfct::cobj.ptermlist, matcher)
      else fail
  }
}
