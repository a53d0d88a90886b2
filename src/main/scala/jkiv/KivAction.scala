package jkiv

import java.awt.event.ActionEvent
import javax.swing.AbstractAction

import kiv.communication.Command

/** A menu entry or button of the windows that sends its command to the system. */
class KivAction(name: String, val command: Command) extends AbstractAction(name) {
  override def actionPerformed(e: ActionEvent): Unit = KIVSystem.sendKIV(command)
}
