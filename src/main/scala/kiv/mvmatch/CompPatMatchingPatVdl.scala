/*
 * Compiles a declaration-list pattern in three shapes: a fixed list matched element by element
 * when lengths agree, a Vdlmv bound to the whole list, and a fixed prefix and suffix around a
 * Vdlmv.
 */
package kiv.mvmatch

import kiv.prog.Vdecl
import kiv.util.Basicfuns._

trait CompPatMatchingPatVdl {this:PatVdl =>

  def comp_patmatch : (List[Vdecl], Mv.MVMatch) => Mv.MVMatch = {
    this match {
      case pat3:PatVdl1 =>
        val len = pat3.patvdecllist1.length
        val cmatchmv_fs = pat3.patvdecllist1.map(_.comp_patmatch)
        (cobj,matcher) =>
          // The lengths must be equal: three declaration patterns never match a two-element list.
          if (len==cobj.length) CompPatMatching.reduce_matchfs_list(cmatchmv_fs, cobj, matcher)
          else fail
      case vdlmv:Vdlmv =>
        (cobj, matcher) => Mv.add_vdlmatch_to_patmatch(matcher,vdlmv,cobj)
      case pat3:PatVdl3 =>
        // The shared helper receives both sublists and the metavariable. The two conversion
        // arguments are x=>x because the object is already a List[Vdecl], and the callback binds
        // the Vdlmv.
        CompPatMatching.comp_patmatch_simplelist[PatVdecl,Vdecl,Vdlmv,List[Vdecl]](
          pat3.patvdecllist1,pat3.vdlmv,pat3.patvdecllist2,
          _.comp_patmatch,x=>x,x=>x, (patmatch,mv,obj) => Mv.add_vdlmatch_to_patmatch(patmatch,mv,obj))
    }
  }
}
