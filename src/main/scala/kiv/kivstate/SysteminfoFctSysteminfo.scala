/*
 * Keeps the proof windows, status-bar entries, global heuristic infos and current heuristic set of
 * a Systeminfo, which this trait must be mixed into. Each update reads one field, builds a new
 * list and ends in the matching setter, whose result the method returns. Lookups are linear scans
 * of lists keyed by id or name, and every insert replaces any entry with the same key.
 */
package kiv.kivstate

import kiv.gui.DialogFct
import kiv.proof._
import kiv.util._
import kiv.heuristic._
import kiv.command.HeuristicSets

import Basicfuns._
import Primitive._

trait SysteminfoFctSysteminfo {
   self : Systeminfo =>
  def get_treewininfo_sysinfo(id : Int) : Option[Treewininfo] =
    proofwindows.find(_.treewinid == id)

  /********************************************************************************
  * Lemma (Treewininfo) operations
  * proofwindows is list of Treewininfo
  ********************************************************************************/
  def get_extra_proof(lem_name: String, versionp : Boolean, vers : String): Treewininfo =
    // A window matches only if its version flag, name and version string all equal the arguments.
    find((p : Treewininfo) => versionp == p.treewinversionp &&
       lem_name == p.treewinname &&
       vers == p.treewinversion
       , proofwindows)

  /**
   * Uses flag false and an empty version, the same values add_proofwindow stores, so it finds
   * windows added there.
   */
  def get_extra_lemma_proof(lem_name: String) = get_extra_proof(lem_name, false, "")

  def add_proofwindow(id : Int, tree : Tree, info : Proofinfo, lem_name : String) = {
    val wins = proofwindows
    val treewininfo = Treewininfo(id, false, tree, info, lem_name, false, "")
    // Any window with the same id is dropped before the new one is prepended, so ids stay unique
    // and the newest window comes first.
    val nwins = treewininfo :: wins.filterNot(id == _.treewinid)
    setProofwindows(nwins)
  }

  def current_proofp = sysstate.isInstanceOf[Goalstate] || sysstate.isInstanceOf[Nogoalstate]

  def is_modulept = prooftype == Modulelemmapt

  def is_specpt   = prooftype == Predlogiclemmapt

  /* ____________________Methods manipulating the status - bar______________________*/
  def add_to_sysstatustext(idstr: String, value : String) = {
    val ts = sysstatustext
    // indexWhere gives -1 when the key is absent, so adding 1 yields 0 for absent and a 1-based
    // position otherwise, as set expects; a key at index 2 gives 3.
    val po = ts.indexWhere(_._1 == idstr)+1
    val nts = if (po == 0) List((idstr, value)) ::: ts else set(po, (idstr, value), ts)
    setSysstatustext(nts)
  }


  def add_sysstatustext(idstr: String, value : String, pos: Int) = {
    val ts = sysstatustext
    val po = ts.indexWhere(_._1 == idstr)+1
    // An existing key is replaced in place. A new key goes to the front when pos exceeds the list
    // length, and is otherwise inserted at pos.
    val nts = if (po > 0) set(po, (idstr,value), ts)
      else if(pos > ts.length) List((idstr, value)) ::: ts
      else ListFct.insert_element(pos, (idstr,value), ts)
    setSysstatustext(nts)
  }

  def remove_sysstatustext(idstr: String) =
    setSysstatustext(sysstatustext.filterNot(_._1 == idstr))

  def adjust_sysinfo(proof_steps : Int, seq_infos : List[Goalinfo]) = {
    // Only goals of Maingoaltype count as open, and the new steps are added to the running total.
    val new_open = seq_infos.count(ginfo => ginfo.goaltype == Maingoaltype)
    setProofunchangedp(false).setSysopengoals(new_open).
         setSysproofsteps(proof_steps + sysproofsteps)
  }

  /****** heuristicsmaps *******/

  def get_heuristic_info(na : String) : Heuinfo =
    find((x : (String, Heuinfo)) => na == x._1, globalheuinfos)._2

  def set_heuristic_info(na : String, value : Heuinfo) : Systeminfo = {
    val heulist = globalheuinfos
    val pos = position_test((x : (String, Heuinfo)) => na == x._1, heulist)
    // A position of 0 is taken as no match, so the pair is prepended; otherwise it replaces the
    // old pair in place.
    if(pos == 0) setGlobalheuinfos((na, value) :: heulist)
    else setGlobalheuinfos(set(pos, (na,value), heulist))
  }


  def remove_heuristic_info(na : String) =
    setGlobalheuinfos(globalheuinfos.filterNot(na == _._1))

  /**
   * An empty heuristic set counts as disabled even when the off flag is false.
   */
  def heuristics_disabledp = currentheuristics.isEmpty || heuristicsoffp
  def heuristics_enabledp = !heuristics_disabledp

  /* heuristicsoffp flag allows to disable and enable heuristics without destroying
     the current heuristic set for the **current** proof */
  def heuristics_set(offp : Boolean,
                     li : List[(String, Devinfo =>Devinfo, (Seq, Goalinfo, Devinfo) => Devinfo)]) = {
    DialogFct.dialog_send_heuristics(!offp,
      HeuristicSets.heuristic_set_name(for ((n,_,_) <- li) yield n))
    // the heuristics panel offers the chosen heuristics (to use again or to save for the unit)
    DialogFct.send(kiv.communication.UpdateSuitableHeuristicsEvent(Nil, li.map(_._1)))
    // The list and the flag are stored together, so switching heuristics off keeps the list for
    // switching them back on.
    setCurrentheuristics(li).setHeuristicsoffp(offp)
  }

}
