package jkiv

import java.util.concurrent.LinkedBlockingQueue
import javax.swing.SwingUtilities

import jkiv.communication.GUICommunication
import jkiv.gui.KIVWindows
import kiv.communication.{Busy, Command, Event, ExitEvent, TheCommandQueue, TheEventQueue}

/**
 * The windows of the system, run on their own thread beside the command loop on mainThread: the
 * queue of events is registered at once (before the command loop sends its first events), run
 * opens the main window and shows each event that comes back, on the Swing thread, until the
 * windows close (ExitEvent).
 */
class KIVSystem(mainThread: Thread) extends Runnable {
  private val events = new LinkedBlockingQueue[Event]
  TheEventQueue += events
  KIVSystem.mainThread = mainThread

  override def run(): Unit = {
    var windows: KIVWindows = null
    SwingUtilities.invokeAndWait(() => windows = new KIVWindows())
    var event: Event = null
    while (event != ExitEvent) {
      event = events.take()
      val ev = event
      SwingUtilities.invokeLater(() =>
        try ev(windows)
        catch { case e: Exception => e.printStackTrace() })
    }
    TheEventQueue -= events
  }
}

object KIVSystem {
  @volatile private var mainThread: Thread = null

  /** Hands a command of the user to the command loop. */
  def sendKIV(cmd: Command): Unit = TheCommandQueue.send(cmd)

  /** The stop button: the command that runs on the main thread stops (DialogFct.checkInterrupted). */
  def stopKIV(): Unit =
    if (mainThread != null && GUICommunication.systemState.getValue == Busy) mainThread.interrupt()
}
