/*
 * Writes the status bar from the system state, and closes or hides proof tree windows.
 * close_treewins returns an updated Systeminfo with the main tree window set to 0 and only the
 * proof windows marked keep left in the list. hide_treewins hides the same windows but changes no
 * state.
 */
package kiv.gui

import kiv.kivstate.{Goalstate, Nogoalstate, Noproofstate, Nounitstate, Systeminfo}
import kiv.printer.Prettyprint.lformat
import kiv.util.StringFct.concat
import kiv.util.Primitive.{snds, filterMap}

trait OutputFunctionsSysteminfo {
  self: Systeminfo =>

  // Writes the status line for the current state, followed by mess.
  def restore_linex(mess: String): Unit = {
    sysstate match {
      case Nounitstate() => DialogFct.write_status(
        lformat("~A ~A", OutputFunctions.get_projectdir, mess))
      case _: Noproofstate => DialogFct.write_status(
        concat(snds(sysstatustext) ++ List(sysdatas.modulename, " ", mess)))
      case _: Goalstate | _: Nogoalstate =>
        // When per-step updates are switched off, the line is rewritten only on every 20th proof
        // step, such as 0, 20 or 40. On other steps the old text stays.
        if (!sysoptions.dontupdatestatusoneachstepp ||
          sysproofsteps % 20 == 0) {
          val dyn_info = lformat(
            "~A   Open goals: ~A. Current goal: ~A. Proof steps: ~A. ",
            proofname, sysopengoals,
            outcurrentgoal, sysproofsteps)
          // The entry keyed "proofinfo" is replaced by live goal and step counts, and every other
          // entry keeps its stored text.
          val strs = for (x <- sysstatustext) yield {
            if (x._1 == "proofinfo") dyn_info
            else x._2
          }
          DialogFct.write_status(concat(strs ++ List(" ", mess)))
        }
    }
  }

  def restore_line(): Unit = restore_linex("")

  def close_treewins: Systeminfo = {
    val this1 =
      if (treewindow != 0) {
        DialogFct.close_treewin(treewindow)
        this
      }
      else this

    // Proof windows without treewinkeepp are closed and dropped. Kept ones stay open and stay in
    // the list.
    val new_tis = filterMap(proofwindows){ x =>
      if ( x.treewinkeepp ) {
        Some( x )
      } else {
        DialogFct.close_treewin( x.treewinid )
        None
      }
    }

    this1.setProofwindows( new_tis ).setTreewindow( 0 )
  }

  def hide_treewins(): Unit = {
    if (treewindow != 0) DialogFct.hide_treewin(treewindow)
    for (x <- proofwindows)
      if (!x.treewinkeepp)
        DialogFct.hide_treewin(x.treewinid)
  }
}
