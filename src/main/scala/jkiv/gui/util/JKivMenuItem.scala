package jkiv.gui.util

import javax.swing.{Action, JMenuItem}

import jkiv.GlobalProperties

/** A menu entry in the font of the windows. */
class JKivMenuItem(text: String) extends JMenuItem(text) {
  setFont(GlobalProperties.getFont("Label"))

  def this(action: Action) = {
    this(action.getValue(Action.NAME).asInstanceOf[String])
    setAction(action)
  }
}
