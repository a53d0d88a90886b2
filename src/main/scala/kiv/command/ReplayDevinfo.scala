/*
 * Starts a replay of an existing proof tree onto the current goal by recording replay data and
 * then running the Replay heuristic. devinput_replay_proof_arg resolves the source, which is a
 * lemma's stored proof, or a tree window with a path into it. It checks for a goal state, sets a
 * backtrack point, selects and possibly prunes the subtree, adapts its conclusion to the current
 * signature and computes an optional renaming. devinput_replay_tree, also reached through
 * devinput_replay_subtree with an identity renaming, stores per-goal replay info on the selected
 * goal and global replay info in the system info, then hands the chosen heuristics to
 * devinput_heuristic_arg.
 */
package kiv.command

import kiv.expr.Xov
import kiv.kivstate.Devinfo
import kiv.proof._
import kiv.proofreuse.AdjustRenaming
import kiv.spec.Morphism
import kiv.simplifier.Datasimpstuff
import kiv.util.Basicfuns
import Basicfuns.orl
import kiv.heuristic._

trait ReplayDevinfo {
  this: Devinfo =>

  /**
   * Replays tree with its conclusion's free variables mapped to themselves and no morphism; tree
   * serves as used tree and as source tree, so no signature adjustment or pruning happens.
   */
  def devinput_replay_subtree(tree : Tree, goalinfos : List[Goalinfo], tree_path : Treepath) : Devinfo = {
    val xovs = tree.concl_2.free
    val initial_renaming : (List[Xov],List[Xov])  = (xovs, xovs)
    val optadjustmorph : Option[Morphism] = None
    devinput_replay_tree(tree, goalinfos, Some(initial_renaming), optadjustmorph,
      tree, tree_path, goalinfos, tree, goalinfos, None)
  }

  def devinput_replay_tree(tree : Tree, goalinfos : List[Goalinfo], initial_renaming : Option[(List[Xov],List[Xov])], 
      optadjustmorph : Option[Morphism], used_tree_concl_morph : Tree, tree_path : Treepath, 
      used_infos : List[Goalinfo], rep_tree : Tree, rep_infos : List[Goalinfo], 
      opt_heus : Option[List[String]]) : Devinfo = {

    var devinfo : Devinfo = this
    val unit_info = devinfo.get_unitinfo
    var sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    val tree_info = unit_info.unitinfotreeinfo
    val c_tree = tree_info.treeinfotree
    val seq_info = tree_info.treeinfoinfos
    
    val sel_number = sysinfo.currentgoal
    // currentgoal counts from one here, so the list index subtracts one.
    val goalinfo = seq_info(sel_number-1)

    val old_heus = sysinfo.currentheuristics
    //store the initial information for use in replayockeckautoruleapplicable?
    val initial_lreplayinfo = new Lreplayheuinfo0(used_tree_concl_morph, tree_path, 
        used_infos, initial_renaming, optadjustmorph, true)
    // The per-goal info keeps the used tree, its path, infos, renaming and morphism under the
    // Replay key; the goal list is rebuilt with only this entry replaced.
    val new_goalinfo = goalinfo.set_goal_heuristic_info("Replay", initial_lreplayinfo)
    val new_seq_info = Basicfuns.set(sel_number, new_goalinfo, seq_info)
    val new_treeinfo = Treeinfo(c_tree, new_seq_info)
    
    val options = sysinfo.sysoptions
    val user_funs = List()
    val old_heuinfo = orl(Some(sysinfo.get_heuristic_info("Replay")), None)
    val thereplaysimpstuff = 
      // Old simplifier rules are rebuilt from the source tree only when replayproofoldsimpp is on
      // and replaystepsoldsimpstrongp is off; otherwise datanosimp is carried.
      if (options.replayproofoldsimpp && !options.replaystepsoldsimpstrongp)
        sysinfo.replayproofwitholdsimprules_simpstuff(rep_tree, rep_infos, base, this)
      else
        Datasimpstuff.datanosimp
    val replayheuinfo =
      // An existing Replay entry keeps its quotient and gets the current proof name prepended to
      // replaydone, e.g. [lemA] becomes [cur, lemA]; without one the quotient starts at 0.
      if (old_heuinfo.isDefined) {
        val heu : Heuinfo = old_heuinfo.get
        val replayquotient = heu.replayquotient
        new Replayheuinfo(options, old_heus, replayquotient, sysinfo.proofname :: heu.replaydone,
           List(), thereplaysimpstuff, user_funs) 
      }
      else
        new Replayheuinfo( options, old_heus, 0, List(sysinfo.proofname), List(), 
            thereplaysimpstuff, user_funs) 
    val glo_info = replayheuinfo
    
    sysinfo = sysinfo.set_heuristic_info("Replay", glo_info)

    // Explicit heuristics take precedence; otherwise extras are selected on a system info set to
    // the replay heuristics, whose result is used only for this selection, or only Replay runs.
    val sel_heus =
      if (opt_heus.isDefined)
        opt_heus.get
      else
        if (sysinfo.sysoptions.replaywithextraheusp)
          sysinfo.setCurrentheuristics(Replay.replay_heuristic).select_heuristics_nogoal_xtras(List("Replay"))
        else
          List("Replay")
          
    devinfo = devinfo.put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo, unitinfotreeinfo = new_treeinfo))
    // The selected heuristics run on the state that now holds both the goal's and the global
    // replay info.
    devinfo.devinput_heuristic_arg(sel_heus, Some(false))
  }

  /**
   * A Left gives a lemma name whose stored proof is replayed from its root; a Right gives a tree
   * window id and a path into that window's tree.
   */
  def devinput_replay_proof_arg(name_or_idtreepath : Either[String, (Int, Treepath)], opt_heus : Option[List[String]]) : Devinfo = { 
    var sysinfo = devinfosysinfo
    val old_heus = sysinfo.currentheuristics
   
    var devinfo = 
      // For a lemma name a proof of it is begun unless a goal state is already active; a window
      // reference leaves the state as it is.
      name_or_idtreepath match {
        case Left(name) =>
          if (!sysinfo.sysstate.isInstanceOf[kiv.kivstate.Goalstate])
            devinput_begin_proof_arg(Beginproofcmdparam(name, false, false,
                sysinfo.heuristicsoffp, None))
          else this
        case _ => this
      }

    val unit_info = devinfo.get_unitinfo    
    sysinfo = unit_info.unitinfosysinfo
    
    // Checked after the optional begin-proof, so it also covers a begin that did not reach a goal
    // state.
    if (!sysinfo.sysstate.isInstanceOf[kiv.kivstate.Goalstate]) 
      Basicfuns.print_info_fail("Replay proof","Replay has to start with a goal.")
    
    val base = unit_info.unitinfobase
    val tree_info = unit_info.unitinfotreeinfo 
    val c_tree = tree_info.treeinfotree
    val seq_info = tree_info.treeinfoinfos
    val sel_number = sysinfo.currentgoal
    val goalinfo = seq_info(sel_number-1)
    // set a backtrack point
    sysinfo = sysinfo.set_a_backtrackpoint(c_tree, seq_info, base)
    devinfo = devinfo.put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo))
    //select the tree path
    val ((rep_tree, rep_pinfo), path) = 
      name_or_idtreepath match {
        case Right((id, treepath)) => {
          // The current window's tree and goal infos come from the live unit info; other windows
          // are looked up by id, and a missing one fails.
          val currp = id == sysinfo.treewindow
          if (currp) {
            ((c_tree,  new Proofinfo(seq_info,List()))  , treepath)
          } else {
            devinfo.get_treewininfo(id) match {
              case None => { Basicfuns.print_info_anyfail("Tree Replay","Sorry, I can't find the tree for your window.")}
              case Some(ti) => ((ti.treewintree, ti.treewininfo), treepath)
            }
          }
        }
        case Left(name) => {
          (base.load_lemma_proof_til_ok(None, name), Treepath(List()))
        }
      }
      

    val rep_infos = rep_pinfo.proofgoalinfos
    // Selects the subtree at path together with its matching goal infos; the empty path selects
    // the whole tree.
    val (real_tree, real_infos) = rep_tree.tree_select_plus(path, rep_infos)     

    
    if(real_tree.seqp) Basicfuns.print_info_fail("Replay proof","The proof for replay " +
    		"is only a sequent. Please select a real subtree.")

    // A root carrying a text comment or made by the system heuristic is skipped: its first subtree
    // is used and 1 is appended to the path, e.g. path [2] becomes [2, 1].
    val needs_pruningp =
        (real_tree.comment.textp) || (GoalinfoFct.system_heu() == real_tree.comment.comhist.histheuname)
    val (used_tree, used_infos) = if (needs_pruningp) (real_tree.subtr.head, real_infos) else (real_tree, real_infos)
    val tree_path = if (needs_pruningp) Treepath(path.thetreepath :+ 1) else path

    // Checked again because the first subtree taken after skipping may be a bare sequent.
    if(used_tree.seqp) Basicfuns.print_info_fail("Replay proof","The proof for replay " +
    		"is only a sequent. Please select a real subtree.")

    val theorem = c_tree.prem(sel_number)
    val seq_to_prove = used_tree.concl_2

    // Maps the used tree's conclusion into the current signature, optionally adjusting to
    // polymorphic types; the returned morphism, if any, goes into the replay info.
    val (used_tree_concl_morph, optadjustmorph) =
        kiv.proofreuse.Replay.adjust_concl_morph(used_tree, unit_info.unitinfocursig,
            sysinfo.sysoptions.replayadjusttopolymorphic)        
    
    // With replay_userenaming on, the renaming is initialised from the adjusted conclusion and the
    // current goal's premise.
    val initial_renaming =
      if (sysinfo.sysoptions.replay_userenaming) {
         Some (AdjustRenaming.init_renaming(used_tree_concl_morph.concl_2, theorem))
      } else
         None
            
   // The unpruned subtree and its infos are replayed, while the pruned tree's adjusted version,
   // path and infos go into the per-goal replay info.
   devinfo.devinput_replay_tree(real_tree, real_infos, initial_renaming, optadjustmorph,
         used_tree_concl_morph, tree_path, used_infos, rep_tree, rep_infos, opt_heus)
  }
    
    
}
