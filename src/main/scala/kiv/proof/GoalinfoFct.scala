package kiv.proof

import kiv.expr.Xov
import kiv.heuristic.{Lnameheuinfo, Oldstatevarsinfo}
import kiv.lemmabase.{AssertionsChanged, Usedchanged, Validstate}
import kiv.proofreuse.Fmaidentifier
import kiv.rule.Rulearg
import kiv.util.{Basicfuns, Primitive}

import scala.annotation.tailrec

object GoalinfoFct {

/*true if no main goal is left*/
def proof_finishedp(seq_infos : List[Goalinfo]) : Boolean = seq_infos.forall(_.goaltype != Maingoaltype)


/************ Add to invalid usedchanged *************************************************************/

def add_to_invalid_usedchanged_h(names : List[String], vali : List[Validstate]) : List[Validstate] =
   // Merges names into the first Usedchanged entry only and keeps the other entries in order; if
   // there is none, a new Usedchanged is appended at the end.
   if(vali.isEmpty)
    List(Usedchanged(names))
   else if(vali.head.usedchangedp)
    Usedchanged(Primitive.detunion(names, vali.head.theusedchanged)) :: vali.tail
   else
    vali.head :: add_to_invalid_usedchanged_h(names, vali.tail)


def add_to_assertionschanged_h(labels : List[String], vali : List[Validstate]) : List[Validstate] =
   // Same scheme for AssertionsChanged: union into the first such entry, or append one at the end.
   vali match {case Nil => List(AssertionsChanged(labels)) case AssertionsChanged(labels1) :: tl => AssertionsChanged(Primitive.detunion(labels1, labels)) :: tl
                           case hd :: tl => hd :: add_to_assertionschanged_h(labels, tl)}


/**************************global Heuristicinfo *********************************************************/
/*whenever a query is necessary in the heuristics, we use the strategy to find out if this is done by the
system or by the interactive user*/
def interactive_heu() = "Interactive"
def system_heu() = "System"

def normalize_history() : History = History(1, system_heu(), "normalize", Rulearg.null_rulearg, 1, Nil)

/*renumbers the outgoals in the goalinfos*/
def set_outgoalnos(ginfos : List[Goalinfo], no : Int) : List[Goalinfo] =
  if(ginfos == Nil) Nil
  else ginfos.head.goaltype match {
         // Only main goals use up a number; other goals get 0, so [Main, Side, Main] with no = 1
         // gives 1, 0, 2.
         case Maingoaltype => ginfos.head.setGoalno(no) :: set_outgoalnos(ginfos.tail, no + 1)
         case _  => ginfos.head.setGoalno(0) :: set_outgoalnos(ginfos.tail, no)
       }

def get_goalno(no : Int, ginfos : List[Goalinfo]) : Int = {
  // Out-of-range or non-main positions come back unchanged; a main goal maps to its rank among
  // main goals, so [Side, Main] with no = 2 gives 1.
  if(no < 1 || no > ginfos.length) no
  else ginfos(no - 1) match {
    /*count how many main goals there are until this goal*/
    case ginfo if ginfo.goaltype == Maingoaltype => ginfos.take(no).count(_.goaltype == Maingoaltype)
    case _ => no
  }
}


/*numbers the goalinfos consecutively, starting with no*/
def mark_goals(no : Int, infos : List[Goalinfo]) : List[Goalinfo] =
   if(infos.isEmpty) Nil
   else infos.head.setGoalno(no) :: mark_goals(no + 1, infos.tail)



/*replaces the goalinfo at position no (starting with 1) by new_ginfos*/
def adjust_seq_info_h[A](no : Int , new_ginfos : List[A], all_ginfos : List[A]) : List[A] =
     // no must lie between 1 and the list length, else head or tail is taken of an empty list and
     // throws.
     if(no == 1) new_ginfos ::: all_ginfos.tail
     else all_ginfos.head :: adjust_seq_info_h(no - 1, new_ginfos, all_ginfos.tail)

def adjust_seq_info[A](offset : A, no : Int , new_ginfos : List[Goalinfo], all_ginfos : List[Goalinfo]) : List[Goalinfo] = {
     val new_all_ginfos = adjust_seq_info_h(no, new_ginfos, all_ginfos)
     // After the splice every goal is renumbered 1..n, side goals included.
     val goal_nos = List.range(1, new_all_ginfos.length + 1)
     //renumber the goal nos in the goal infos
     Primitive.Map2((ginfo : Goalinfo, go_no : Int) => ginfo.setGoalno(go_no), new_all_ginfos, goal_nos)
}


/*************** initializes the fma infos ******************************************************************/

def init_finfo_list(no : Int, iden : Int, antfma : Boolean) : List[Fmainfo0] =
  if(no == 0) Nil
  else init_finfo_list(no -1, 1 + iden, antfma):::List(Fmainfo.default_fmainfo(antfma).setFmaid(Fmaidentifier(List(iden))))

/*initializes a maininfo for a created maingoal. dl_no_left is the no of formulas on the left side,
 dl_no_right the no of formulas on the right side*/
def init_new_maininfo(dl_no_left : Int , pl_no : Int, dl_no_right : Int) : Goalinfo = {
  val finfos_l = init_finfo_list(dl_no_left, 1, true)
  val finfos_r = init_finfo_list(dl_no_right, 1 + dl_no_left, false)
  // One past the highest id used: 2 left and 3 right formulas give left ids 2, 1, right ids 5, 4,
  // 3 and max_iden 6.
  val max_iden = 1 + (dl_no_left + dl_no_right)
  Goalinfo.default_goalinfo.setMaxfmaiden(max_iden).setSucfmainfos(finfos_r).setAntfmainfos(finfos_l)
}

/*numbers the goals created by one rule application*/

def set_no_of_goals_for_rule_h(ginfos : List[Goalinfo], no : Int) : List[Goalinfo] =
  if(ginfos.isEmpty) Nil
  else ginfos.head.setFromrule(no) :: set_no_of_goals_for_rule_h(ginfos.tail, no + 1)

def set_no_of_goals_for_rule(ginfos : List[Goalinfo]) : List[Goalinfo] = {
  if(ginfos.isEmpty) Nil
  else if(ginfos.head.fromrule != 0) ginfos
  else set_no_of_goals_for_rule_h(ginfos, 1)
}
/*computes the tree path for a new sequent*/
def set_treepaths_in_goalinfos_h(path : Treepath, no : Int, infos : List[Goalinfo]) : List[Goalinfo] =
    if(infos.isEmpty) Nil
    else infos.head.setGoaltreepath(path.inc_treepath(no)) :: set_treepaths_in_goalinfos_h(path, no + 1, infos.tail)

def set_treepaths_in_goalinfos(path : Treepath, infos : List[Goalinfo]) : List[Goalinfo] =
    set_treepaths_in_goalinfos_h(path, 1, infos)


def update_initial_goalinfos(goalinfos : List[Goalinfo]) : List[Goalinfo] = {
  val infos1 = set_no_of_goals_for_rule(goalinfos)
  infos1.map(_.remove_statistic_lheuinfo)
}

def  update_new_goalinfos(rule_name : String, prems : List[Seq], goalinfos : List[Goalinfo]) : List[Goalinfo] =
  Primitive.Map2 ((ginfo : Goalinfo, res_seq : Seq)  => {
    val oldstatevars = Basicfuns.orl[List[Xov]](ginfo.get_goal_heuristic_info("oldstatevars").oldstatevars, Nil)
    // Goal infos and premises are paired by position; only old state variables still free in the
    // premise are kept.
    val redoldvars = Primitive.detintersection_eq(oldstatevars, res_seq.free)
    ginfo.set_goal_heuristic_info("lastrule",Lnameheuinfo(rule_name)).set_goal_heuristic_info("oldstatevars", Oldstatevarsinfo(redoldvars))}, goalinfos, prems)


/*replaces every formula info with the identifier of afin by afin*/
def merge_one_finfo(afin : Fmainfo0, finfos : List[Fmainfo0]) : List[Fmainfo0] = {
   finfos.map((fin : Fmainfo0) => fin.fmaid match {case afin.fmaid => afin case _ => fin})
}

@tailrec
def merge_finfos(newfins : List[Fmainfo0], fins : List[Fmainfo0]) : List[Fmainfo0] =
  if(newfins.isEmpty) fins
  else merge_finfos(newfins.tail, merge_one_finfo(newfins.head, fins))}
