package kiv.kivstate

import kiv.communication._
import kiv.fileio.{GlobalFileDirNames, file}
import kiv.gui.DialogFct
import kiv.printer.Prettyprint.lformat
import kiv.rule.Notestres
import kiv.util.{Basicfuns, Failure, Stoperror}

/**
 * The command loop of the system, run on the main thread while the windows run on their own.
 */
object StartKIV {

  /**
   * Opens the project in the current directory (if it holds one) and shows it; else, or when the
   * user aborts opening it, the start window selects or creates a project. Then applies each
   * command that the windows send to the state, until the user exits. A command that fails leaves
   * the state as it was (an error is shown, as DialogDevinfo.execute_command does); the commands
   * that one queues run right after it. The windows learn the state after each command, and
   * whether the system is busy.
   */
  def startdcosi() : Unit = {
    var devinfo : Option[Devinfo] =
      if (!file.file_existsp(GlobalFileDirNames.devgraph_file_name)) None
      else try {
        val devinfo0 = Devinfo.current_project_devinfo
        devinfo0.switch_windows
        Some(devinfo0)
      } catch { case Failure => None }
    if (devinfo.isEmpty) {
      DialogFct.currentwindow = "WindowKIV"
      TheEventQueue.offer(WindowKIVEvent)
    }
    devinfo.foreach(dev => TheEventQueue.offer(UpdateDevinfoEvent(dev)))
    TheEventQueue.offer(SystemStateEvent(Idle))
    var running = true
    while (running) {
      (next_command, devinfo) match {
        case (com : ExitKIVCommand, _) =>
          try {
            devinfo.fold[Any](com(Toplevel(None)))(_.ExitKIV())
            running = false
          } catch { case Failure => }
        case (com : ToplevelCommand, None) =>
          TheEventQueue.offer(SystemStateEvent(Busy))
          devinfo = try com(Toplevel(None)) match { case Toplevel(dev) => dev case _ => None }
                    catch {
                      case Failure | Stoperror | _ : InterruptedException => None // (also a stop while its dialog waits)
                      case ex : Exception =>
                        Basicfuns.print_error(lformat("The following error occurred in ~A.~2%~A", com.simpleClassName, ex))
                        None
                    }
          devinfo.foreach(dev => TheEventQueue.offer(UpdateDevinfoEvent(dev)))
          TheEventQueue.offer(SystemStateEvent(Idle))
        case (com : CosiCommand, Some(dev)) =>
          TheEventQueue.offer(SystemStateEvent(Busy))
          val dev1 = run_commands(dev, List(com))
          devinfo = Some(dev1)
          show_goal(dev1)
          TheEventQueue.offer(UpdateDevinfoEvent(dev1))
          TheEventQueue.offer(SystemStateEvent(Idle))
        case _ =>
          // answers to dialogs that are no longer open, commands for another state
      }
    }
  }

  /**
   * The next command of the windows. A stop that comes after the last command ended (the
   * thread's interrupt flag, or an interrupt while waiting) is void.
   */
  @scala.annotation.tailrec
  private def next_command : Command = {
    Thread.interrupted()
    val com = try Some(TheCommandQueue.recv) catch { case _ : InterruptedException => None }
    if (com.isEmpty) next_command else com.get
  }

  /**
   * Shows the current goal of the current unit's proof, with the formulas that the step to it
   * changed marked, and the rules that apply to it; without a goal both places are empty.
   */
  private def show_goal(dev : Devinfo) : Unit =
    if (dev.devinfocurrentunitp) dev.devinfosysinfo.sysstate match {
      case _ : Goalstate =>
        val (seq, goalinfo) = (dev.devinfoseq, dev.devinfogoalinfo)
        TheEventQueue.offer(WriteGoalEvent(Left(Goal(seq, Controlloop.compute_goal_differences(seq, goalinfo,
                                                                                                dev.devinfoctree)))))
        TheEventQueue.offer(WriteCommandEvent(dev.devinfosysinfo.allrulebags.flatten.filter(rule =>
          rule.goalTypes.contains(goalinfo.goaltype) && Basicfuns.orl(rule.check(seq, goalinfo, dev) != Notestres, false))
          .map(_.name)))
      case _ =>
        TheEventQueue.offer(WriteGoalEvent(Right("")))
        TheEventQueue.offer(WriteCommandEvent(Nil))
    }

  /**
   * Runs the commands one after the other, each followed by the commands that it queues. A stop
   * while a dialog of a command waits (an error shown by execute_command) stops the command.
   */
  @scala.annotation.tailrec
  def run_commands(devinfo : Devinfo, coms : List[CosiCommand]) : Devinfo =
    if (coms.isEmpty) devinfo
    else {
      val devinfo1 = try devinfo.execute_command(coms.head) catch {
        case Failure => devinfo
        case _ : InterruptedException => devinfo.update_devinfo_on_stop
      }
      val queued = devinfo1.devinfocommands
      run_commands(devinfo1.copy(devinfocommands = Nil), queued ::: coms.tail)
    }
}
