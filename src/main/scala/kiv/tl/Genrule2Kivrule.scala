/*
 * Turns the premises and goal infos of a Tlstate into a KIV Ruleresult and applies it to the
 * current proof. r2k_execute_result gets the result from r2k_state2ruleresult and passes it to
 * Update.UPDATE with an update function built from r2k_update_fun. It then combines the returned
 * tree into the sequent tree and stores it in the devinfo.
 */
package kiv.tl

import kiv.rule._
import kiv.printer.Prettyprint.lformat
import kiv.kivstate.Devinfo
import kiv.proof._
import kiv.util.Basicfuns.print_error_anyfail
import kiv.util.Primitive._

object Genrule2Kivrule{
    def r2k_update_fun(name:String)(tree:Tree,ginfo:Goalinfo,rest:Rulerestarg) : List[Goalinfo] = {
        val ginfos = GoalinfoFct.set_no_of_goals_for_rule_h(rest.newrainfos, 1)
        // Only a rule named "step" drops the "tl induction" and "forward" heuristic infos; every
        // other rule keeps them.
        if (name == "step") return ginfos.map(_.remove_goal_heuristic_info("tl induction").remove_goal_heuristic_info("forward"))
        ginfos
    }
 
    def r2k_state2ruleresult(seq : Seq,name : String,path : List[Int], state : Tlstate[List[Seq]]) = {
        val (prems0,ginfos0) = (state.st_obj,state.st_infos) //now lists of the same lenght
        // a path 0/0/n denotes antecedent formula n, a path 1/0/n succedent formula n
        val fmapos = if (path.length < 3) None else {
            // Positions are 1-based, so path List(0,0,2) gives Fmapos(Leftloc,3); paths shorter
            // than 3 give None.
            if (path.head == 0 && path.tail.head==0) Some(Fmapos(Leftloc,1+path(2)))
            else if (path.head == 1 && path.tail.head==0) Some(Fmapos(Rightloc,1+path(2)))
            else print_error_anyfail(lformat("What's that: path ~A does not start with 0/1, then 0",path))
        }
        val prems_ginfos = Map2((prem:Seq,pginfo:Goalinfo) => {
            // Premises with no position pass through unchanged, and so do premises whose
            // antecedent formula at that position is an induction hypothesis.
            val indhypp = fmapos.isDefined && fmapos.get.theloc.leftlocp && pginfo.indhypp && prem.has_indhyp_at_pos(pginfo,fmapos.get.thepos)
            if (indhypp)  System.err.println("Warning: Rule 'TL' applied on Induction hypothesis in tl/Genrule2Kivrule.r2k_state2ruleresult. This should not happen")
            if (fmapos.isEmpty || indhypp) prem -> pginfo
            else {
                val seq = prem.rotate_fmas_tree(List(fmapos.get)).prem(1)
                val goalinfo = (pginfo.goaltype: @unchecked) match {case Maingoaltype => {
                    val Fmapos(loc,pos) = fmapos.get
                    // A succedent position, or an antecedent one up to antmainfmano, rotates the
                    // goal info; a later antecedent position prepends a default formula info
                    // instead.
                    if (loc.rightlocp || loc.leftlocp && pos<= pginfo.antmainfmano) pginfo.rotate_info(List(fmapos.get))
                    else pginfo.setAntfmainfos(Fmainfo.default_fmainfo(true)::pginfo.antfmainfos)
                     }
                   // Only Maingoaltype is handled; any other goal type fails.
                   case _ =>  print_error_anyfail("unknown goaltype in r2k-state2ruleresult")
                }
                seq->goalinfo
            }
         },prems0,ginfos0)
        val prems = fsts(prems_ginfos)
        val ginfos = snds(prems_ginfos)
        val rule = TreeConstrs.mkvtree(seq,prems,Text(name))
        // A "TL" result with a position is renamed "TL left" or "TL right" by its side.
        Ruleresult(if (!fmapos.isEmpty && name=="TL") (if (fmapos.get.theloc.leftlocp) "TL left" else "TL right") else name ,
            rule,Refineredtype,
            Rulearglist(List(Intsarg(path),state.st_thearg)), Newinfosrestarg(ginfos),
            if (state.st_used.isEmpty) Oktestres else Simplifierresult(state.st_used))
    }

    /*
        update tree with introduced rule named with heu_name
        updates the devinfo, stopping if the stop button was pressed
    */
    def r2k_execute_result(heu_name : String, path : List[Int], rule : Tlrule[List[Seq],List[Seq]], devinfo : Devinfo, state : Tlstate[List[Seq]], truename : String) = {
        // The result is always named "TL" here, while the update function filters by rule.r_name.
        val rule_res = r2k_state2ruleresult(devinfo.devinfoseq,"TL",path,state)
        val up_rule = (tree:Tree,ginfo:Goalinfo,rest:Rulerestarg) => r2k_update_fun(rule.r_name)(tree,ginfo,rest)

        val (restree,new_infos,stopbuttonpressed) = kiv.rule.Update.UPDATE(heu_name,rule_res,devinfo.devinfogoalinfo,up_rule,
          devinfo.devinfosysinfo,devinfo.devinfobase)

        // A failed combine at premise 1 stops with an error.
        val new_tree = kiv.util.Basicfuns.orl(devinfo.devinfoseq.combine(1,restree),
            print_error_anyfail("Combine failed in 'r2k-execute-result'"))

        val devinfo0 = devinfo.update_treeinfo(Treeinfo(new_tree,new_infos),devinfo.devinfogoalinfo.goaltreepath)
        // The stop-button flag is applied only after the new tree is stored.
        if (stopbuttonpressed) devinfo0.update_devinfo_on_stop else devinfo0
    }

}
