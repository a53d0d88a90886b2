package kiv.rule

import kiv.kivstate.Unitinfo
import kiv.printer.Prettyprint._ //Fuer lformat
import kiv.proof._
import kiv.util.Basicfuns._

trait UpdateUnitinfo {
this : Unitinfo => 

/**
 * The step tree is attached at the current goal, and a failing combine reports both that goal and
 * the step's conclusion.
 */
def combine_treeinfos(treeinfo_rulestep : Treeinfo) = {
   val step_tree = treeinfo_rulestep.treeinfotree
   val step_infos = treeinfo_rulestep.treeinfoinfos
   val sysinfo = this.unitinfosysinfo
   val cur_goal = sysinfo.currentgoal
   val tree_info = this.unitinfotreeinfo
   val c_tree = tree_info.treeinfotree
   val seq_info = tree_info.treeinfoinfos

   /*
     The main work of combine-treeinfos:
     combine the new tree with the old proof tree
     at the current goal
  */
   val new_c_tree = orl(c_tree.combine(cur_goal,step_tree),
                        print_error_anyfail(lformat("Unexpected failure~2%A fail occurred in ~\n                              combine-treeinfos while trying to refine~2%~A~2%with~2%~A", 
                                                   c_tree.prem(cur_goal),step_tree.concl_2)))

   /*
     The goalinfos of the step replace the goalinfo of the current goal,
     and the system info is adjusted to the new goalinfos.
   */
   val offset = step_tree.premno
   // The step's premise count is passed with the current goal so its goalinfos can take that
   // goal's place in the list.
   val new_seqinfo = GoalinfoFct.adjust_seq_info(offset,cur_goal, step_infos, seq_info)
   val new_sysinfo = sysinfo.adjust_sysinfo(step_tree.nodecount, new_seqinfo) 
 
   // Tree and goalinfos are replaced together so their goal numbering stays consistent.
   this.copy(unitinfosysinfo = new_sysinfo, unitinfotreeinfo = new Treeinfo(new_c_tree, new_seqinfo))
}

}
