/*
 * Decides the heuristic settings of the goals a proof rule creates, from the goalinfo of the goal
 * the rule was applied to. The rule name is looked up in fixed rule lists, and the first list that
 * contains it sets the simplifier and predicate test flags of the main goals among the new
 * goalinfos. Other goal types pass through unchanged. update_goalinfos builds the initial goalinfo
 * of the current goal, hands it to a per-rule update function, and finishes the resulting list
 * with GoalinfoFct.update_initial_goalinfos.
 */
package kiv.rule

import kiv.kivstate.Systeminfo
import kiv.lemmabase.Lemmabase
import kiv.printer.Prettyprint._ //Fuer lformat
import kiv.proof._
import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.heuristic.Lsimpheuinfo

import Update._

trait UpdateGoalinfo {
this : Goalinfo =>

/* Replaces the local heuristic infos of this goalinfo
   by their commented versions
*/

def cosicomment_info : Goalinfo = this.setLocalheuinfos(comment_localheuinfos(this.localheuinfos))



/* Sets the simplifier and predicate test flags of the main goals
   in ginfos, depending on the applied rule rule_name.
   seqs are the sequents belonging to ginfos.
*/
def update_simpheu_and_predtest(ginfos : List[Goalinfo], seqs : List[Seq], rule_name : String) = 
   // Rules in this list keep every goalinfo exactly as given, including its flags.
   if (unchanged_predtest_simp_list contains rule_name)
      ginfos
   else if (enable_predtest_and_simp_if_first_right_is_not_diabox_list contains rule_name)
      Map2((ginfo : Goalinfo,seq : Seq) =>
               if (ginfo.goaltype==Maingoaltype) {
                  // For a main goal from premise 1, x is false when the first succedent formula is
                  // a WPFmap or tlprogfmap, so both flags keep their old values; otherwise x is
                  // true and both flags become true.
                  val x = if(ginfo.fromrule==1){val phi = seq.suc.head; !(phi.WPFmap || phi.tlprogfmap)}else true
                  ginfo.set_simpheupredtest_flags(Lsimpheuinfo(x || ginfo.get_simpheuflag_goalinfo,x || ginfo.get_predtestflag_goalinfo))
                 }
               else
                  ginfo,
           ginfos,seqs)
   else if (enable_predtest_and_simp_if_first_left_is_not_diabox_list contains rule_name)
      Map2((ginfo : Goalinfo,seq : Seq) =>
               if (ginfo.goaltype==Maingoaltype) {
                  val x = if(ginfo.fromrule==1){val phi = seq.ant.head; !(phi.WPFmap || phi.tlprogfmap)}else true
                  ginfo.set_simpheupredtest_flags(Lsimpheuinfo(x || ginfo.get_simpheuflag_goalinfo,x || ginfo.get_predtestflag_goalinfo))
                 }
               else
                  ginfo,
           ginfos,seqs)
   else {
      // The lists are tested in order and the first match wins; an unknown rule prints a warning
      // and enables both flags.
      val thenew_lsimpheuinfo = 
         if (no_predtest_no_simp_list contains rule_name)
            new Lsimpheuinfo(false,false)
         else if (no_predtest_unchanged_simp_list contains rule_name)
            // The simplifier flag is copied from this goalinfo, not from each new goalinfo.
            new Lsimpheuinfo(this.get_simpheuflag_goalinfo,false)
         else if (no_predtest_enable_simp_list contains rule_name)
            new Lsimpheuinfo(true,false)
         else if (enable_predtest_enable_simp_list contains rule_name)
            new Lsimpheuinfo(true,true)
         else  {
            println(lformat("WARNING: Unknown rule ~A in update-simpheu-and-predtest", rule_name))
            new Lsimpheuinfo(true,true)
         }
      // With a matching premise number n, main goals from premises 1 to n get predtest off, and
      // higher premises get it on; for n = 1, premise 2 gets (true, true).
      no_predtest_enable_simp_list.indexOf(rule_name) match {
         case -1 =>
            ginfos.map(ginfo => if (ginfo.goaltype==Maingoaltype) ginfo.set_simpheupredtest_flags(thenew_lsimpheuinfo)  else ginfo)
         case ix =>
            val nopredtestpremno = no_predtest_enable_simp_nos(ix)
            ginfos.map(ginfo => if (ginfo.goaltype==Maingoaltype) 
                                   ginfo.set_simpheupredtest_flags(new Lsimpheuinfo(true,ginfo.fromrule > nopredtestpremno))
                                else 
                                   ginfo)
      }
   }





def update_goalinfos(heu_name : String, rule_result : Ruleresult, 
                    update_function : (Tree, Goalinfo, Rulerestarg) => List[Goalinfo], 
                    sysinfo : Systeminfo, base : Lemmabase) = {
   // Only the rule name, the rule's tree and the rest argument are used here.
   val Ruleresult(rule_name,tree,_,_,rest,_) = rule_result
   //Gets the goal info of the current goal and adjusts heuristic.
   val moldinfo = this.set_initial_goalinfo()
   // If the update function fails, the error path reports the failure with the rule name.
   val new_infos1 = orl(update_function(tree, moldinfo,rest),
                        print_error_anyfail(lformat("a fail occurred while calling an ~\n                                                       update-function for ~A.", rule_name)))

   GoalinfoFct.update_initial_goalinfos(new_infos1) }

}
