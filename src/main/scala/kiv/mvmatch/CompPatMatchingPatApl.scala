/*
 * Compiles an application pattern into a function matching an Apl. Value, var and out parameter
 * matchers are built once. On each call the matcher is threaded through out, then var, then value
 * parameters.
 */
package kiv.mvmatch

import kiv.prog.Apl

trait CompPatMatchingPatApl {this:PatApl =>

  def comp_patmatch : (Apl, Mv.MVMatch) => Mv.MVMatch = {
    val cmatchmv_fs1 = this.patavalueparams.map(_.comp_patmatch)
    val cmatchmv_fs2 = this.patavarparams.map(_.comp_patmatch)
    val cmatchmv_fs3 = this.pataoutparams.map(_.comp_patmatch)
    (cobj, matcher) =>
      // The innermost call runs first, so bindings from aoutparams are visible when avarparams and
      // then avalueparams are matched.
      CompPatMatching.reduce_matchfs_list(cmatchmv_fs1, cobj.avalueparams,
        CompPatMatching.reduce_matchfs_list(cmatchmv_fs2, cobj.avarparams,
          CompPatMatching.reduce_matchfs_list(cmatchmv_fs3, cobj.aoutparams, matcher)))
  }

}
