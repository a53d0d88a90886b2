/*
 * Pushes the current development state to the GUI: the enabled strategy and save buttons, the list
 * of open units, a summary of the current unit, its theorem base and which window layout to show.
 * correct_window picks a window name from the proof state and unit kind, then reapplies heuristics
 * and refreshes the buttons; switch_windows calls it and reopens the tree windows. execute_command
 * runs one command between interrupt checks. On a stop, an interrupt or an unexpected error it
 * returns the state built by update_devinfo_on_stop. execute_commands threads each returned
 * Devinfo into the next command.
 */
package kiv.gui

import kiv.communication.{CosiCommand, UpdateLemmasEvent}
import kiv.fileio.{Directory, GlobalFileDirNames}
import kiv.kivstate.{Devinfo, Noproofstate}
import kiv.printer.Prettyprint
import kiv.project.{Modulename, Specname}
import kiv.util.{Basicfuns, Failure, KivType, MoreStringFct, Stoperror, Typeerror}
import kiv.util.Basicfuns._

trait DialogDevinfo {
  self: Devinfo =>

  def enable_strategy_buttons {
       val unit_info = find_unitinfo (devinfocurrentunit)
       val sysinfo = unit_info . unitinfosysinfo
       val base = unit_info . unitinfobase
       val closep = sysinfo.current_proofp
       // && binds tighter than ||, so saving is enabled for an open proof that has changed, or
       // whenever the base needs saving even with no proof open.
       val savep = closep && !(sysinfo.proofunchangedp) || (base.base_needs_savep)
       val backtrackp = sysinfo . backtrackpoints > 0
       // Moving to the previous or next goal needs at least two open goals.
       val prevnextp = sysinfo . sysopengoals > 1
       DialogFct.dialog_strategy_buttons(savep, closep, backtrackp, prevnextp)
  }

/**
 * Uses the same condition as savep in enable_strategy_buttons.
 */
def enable_theorembase_save_button=
  DialogFct.dialog_thmbase_savebutton(orl(
  {val unit_info =  find_unitinfo(devinfocurrentunit)
  val sysinfo = unit_info . unitinfosysinfo
  val base = unit_info . unitinfobase
  (sysinfo.current_proofp && !(sysinfo.proofunchangedp)) || (base.base_needs_savep)}
  , false))

def dlg_send_open_units {
	val units = devinfounits
	DialogFct.dialog_send_open_units(units.map(unitinfo => unitinfo.unitinfoname))
}

def dlg_send_current_unit_summary {
	if(devinfocurrentunitp){
	val theunit = devinfounit
	val used = theunit.unit_get_used_units.map(spname => devinfodvg.get_devspec(spname))
	val users = devinfodvg.dvg_get_usersof_unit(theunit)
	// Spec units get escaped pretty-printed spec text and sorted signature data, module units get
	// empty text and an empty list, and any other unit name raises a Typeerror.
	val (specText,sigdatas) = theunit.unitname match {
  	case unit: Specname =>
  		val specName = unit.name
  		(MoreStringFct.escape_dq(devinfodvg.pp_spec_dvg(specName)),devinfodvg.get_sorted_sigdatas(theunit.unitname))
  	case mod: Modulename =>
  		("",List())
  	case _ =>
  		throw Typeerror(List("Neither spec nor modulename"))
	}
	
	// The flag passed after the unit is true for every sysstate except Noproofstate.
	DialogFct.dialog_switch_unit(theunit,
					 devinfosysinfo.sysstate match {case _: Noproofstate => false case _ => true},
					 kiv.fileio.file.resolveKIVPath(unitdir(currentUnit.get)),
					 specText,sigdatas,
					 used, users ,devinfodvg,devinfobase,
					 devinfospecbases)
			}
}

/**
 * Declared Nothing because it ends in fail after sending the summary, so it never returns
 * normally.
 */
def devinput_show_unit_summary : Nothing =
   {dlg_send_current_unit_summary; fail}
  
def dlg_send_current_theorembase_detailed {
	orl(
	{ val unit_info =  devinfounitinfo
	val base = unit_info . unitinfobase
	val sysinfo = unit_info . unitinfosysinfo
	val tname = unit_info . unitinfoname
	unit_info.unitinfoname
	val moduledirectory = sysinfo.sysdatas.moduledirectory
	val linfos = base.thelemmas
		
	DialogFct.display_thmbase(tname,linfos)
	// the lemmas that the proofs use follow the theorem base too
	DialogFct.send(UpdateLemmasEvent(tname, kiv.fileio.file.resolveKIVPath(unitdir(tname)), devinfodvg, base, devinfospecbases))
	fail
	},{});
}

def dlg_send_current_theorembase {
	dlg_send_current_theorembase_detailed
  }
  
  def devinput_show_theorembase : Nothing = {dlg_send_current_theorembase; fail}

  def correct_window{
    if(!(devinfoswitchwindowsp)) return;
	if (!devinfocurrentunitp)  {DialogFct.showDevgraph(projectname); return;}
	val unit_info = get_unitinfo
	val sysinfo = devinfosysinfo
    // Module units are tested first, so a module proof gives "WindowModuleStrategy" whatever
    // is_specpt says. For example, a spec proof with is_specpt true gives
    // "WindowSpecificationStrategy", and otherwise "WindowSubproof".
    val win = sysinfo.sysstate match {
      	case _: Noproofstate => (if(sysinfo.is_modulept) "WindowModule" else "WindowSpecification")
 	    case _ => (if(sysinfo.is_modulept) "WindowModuleStrategy" else (if(sysinfo.is_specpt) "WindowSpecificationStrategy" else "WindowSubproof"))
 	}
    val stat_file = Directory.concdir(new Directory(kiv.fileio.file.pwd).truename,GlobalFileDirNames.devgraph_status_file_name);
    (if(win==("WindowSpecificationStrategy")){
		val specname = sysinfo.sysunitname.name
		val lemmaname = sysinfo.proofname
		DialogFct.window(win,projectname,stat_file,specname,lemmaname)}
    else {
		DialogFct.window(win,projectname,stat_file)})
    sysinfo.heuristics_set(sysinfo.heuristicsoffp,sysinfo.currentheuristics)
    enable_strategy_buttons
  }
  
  def switch_windows {
    orl({restore_message();
	(if(!(devinfoswitchwindowsp)) fail)
	correct_window
	val sysinfo = devinfosysinfo
	(if(!(sysinfo.treewindow == (0)))
	  DialogFct.open_treewin(sysinfo.treewindow))
	sysinfo.proofwindows.foreach(x => DialogFct.open_treewin(x.treewinid))},
    {})
  }
  
  def update_devinfo_on_stop = {
    Predef.println("Stop button pressed - update-devinfo-on-stop called.")
    // Clears pending commands and switches back to interactive mode with window switching on.
    val devinfo = copy(devinfoswitchwindowsp=true,devinfocommands=Nil,devinfoupdatebuttonsp=false,devinfointeractivep=true)
    (if(devinfo.devinfocurrentunitp) 
      { val sysinfo = devinfo.devinfosysinfo.stop_sysinfo
	val devinfo1 = devinfo.set_devinfosysinfo(sysinfo)
	// The window is corrected on the updated copy devinfo1, not on this, so it sees the stopped
	// sysinfo.
	devinfo1.correct_window
	sysinfo.restore_line
	devinfo1}
    else 
	{devinfo.correct_window
	 devinfo.restore_message()
	 devinfo})
  }
  
  def execute_command(com: CosiCommand): Devinfo = {
    try {
    	DialogFct.checkInterrupted()
    	val res = com.apply(this)
        DialogFct.checkInterrupted()
        return res
      }
      catch {
			// Stop, interrupt and unexpected errors all return the reset state, so
			// execute_commands goes on with it. Failure alone is rethrown.
			case Stoperror =>
				update_devinfo_on_stop
			case _ : InterruptedException =>
				update_devinfo_on_stop
      		case Failure => throw Failure;
      		case ex =>
		        Basicfuns.print_error(Prettyprint.lformat(
		    		"The following error occurred in ~A.~2%~A",com.asInstanceOf[KivType].simpleClassName,ex));
				update_devinfo_on_stop;
		
      }
  }
  // For [a, b], a runs on this and returns d1, then b runs on d1, and the result of b is returned.
  def execute_commands(coms: List[CosiCommand]): Devinfo  =
	if(coms.isEmpty) this
	else execute_command(coms.head).execute_commands(coms.tail)

  
}
