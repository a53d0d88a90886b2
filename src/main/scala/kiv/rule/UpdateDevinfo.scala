package kiv.rule

import kiv.kivstate.{Devinfo, Unitinfo}
import kiv.proof._
import kiv.util.Basicfuns._

trait UpdateDevinfo {
this : Devinfo => 

//The treeinfo in unitinfo does not have the updated current goalinfo
//Replaces the goalinfo of the current goal by goal_info
def adjust_goalinfo(goal_info : Goalinfo) = {
   val unit_info : Unitinfo = this.get_unitinfo
   val tree_info = unit_info.unitinfotreeinfo
   val seq_info = tree_info.treeinfoinfos
   val cur_goal = unit_info.unitinfosysinfo.currentgoal
   cur_goal match {
      case 0 =>
         //At QED time, all goals are deleted. Hence, 0 == cur_goal
         this
      case _ =>
         // Goal numbers index the goalinfo list, so the entry at cur_goal is overwritten in place.
         val new_infos = set(cur_goal, goal_info, seq_info)
         this.put_unitinfo(unit_info.copy(unitinfotreeinfo = new Treeinfo(tree_info.treeinfotree, new_infos)))
   }
}



def update_treeinfo(treeinfo_rulestep : Treeinfo, oldpath : Treepath) = {
   val unit_info = this.get_unitinfo
   val unit_info1 = unit_info.combine_treeinfos(treeinfo_rulestep)
   val tree_info = unit_info1.unitinfotreeinfo
   val sysinfo = unit_info1.unitinfosysinfo
   // The global heuristic info is updated before the next goal is chosen, and that choice uses the
   // combined tree and infos.
   val sysinfo0 = sysinfo.update_global_heuinfo(treeinfo_rulestep,oldpath)
   val sysinfo1 = sysinfo0.select_next_goal(tree_info.treeinfotree, tree_info.treeinfoinfos)
   val new_unit_info = unit_info1.copy(unitinfosysinfo = sysinfo1)
   this.put_unitinfo(new_unit_info)
}

}
