package kiv.kivstate

import kiv.communication._
import kiv.util.Failure

/**
 * The command loop of the system, run on the main thread while the windows run on their own.
 */
object StartKIV {

  /**
   * Opens the project in the current directory and shows it, then applies each command that the
   * windows send to the state, until the user exits. A command that fails leaves the state as it
   * was; the commands that one queues run right after it. The windows learn the state after each
   * command, and whether the system is busy. Returns at once when the user aborts opening the
   * project.
   */
  def startdcosi() : Unit = {
    var devinfo = try Devinfo.current_project_devinfo catch { case Failure => return }
    devinfo.switch_windows
    TheEventQueue.offer(UpdateDevinfoEvent(devinfo))
    TheEventQueue.offer(SystemStateEvent(Idle))
    var running = true
    while (running) {
      TheCommandQueue.recv match {
        case _ : ExitKIVCommand =>
          try {
            devinfo.ExitKIV()
            running = false
          } catch { case Failure => }
        case com : CosiCommand =>
          TheEventQueue.offer(SystemStateEvent(Busy))
          devinfo = run_commands(devinfo, List(com))
          TheEventQueue.offer(UpdateDevinfoEvent(devinfo))
          TheEventQueue.offer(SystemStateEvent(Idle))
        case _ =>
          // answers to dialogs that are no longer open
      }
    }
  }

  /** Runs the commands one after the other, each followed by the commands that it queues. */
  @scala.annotation.tailrec
  def run_commands(devinfo : Devinfo, coms : List[CosiCommand]) : Devinfo =
    if (coms.isEmpty) devinfo
    else {
      val devinfo1 = try devinfo.execute_command(coms.head) catch { case Failure => devinfo }
      val queued = devinfo1.devinfocommands
      run_commands(devinfo1.copy(devinfocommands = Nil), queued ::: coms.tail)
    }
}
