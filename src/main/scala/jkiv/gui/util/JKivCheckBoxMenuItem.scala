package jkiv.gui.util

import javax.swing.{Action, JCheckBoxMenuItem}

import jkiv.GlobalProperties

/** A menu entry with a tick, set at first as selected says; a click runs the action. */
class JKivCheckBoxMenuItem(action: Action, selected: Boolean) extends JCheckBoxMenuItem(action) {
  setFont(GlobalProperties.getFont("Label"))
  setSelected(selected)

  /** An entry without an action of its own (its listeners act). */
  def this(text: String, selected: Boolean) = {
    this(null: Action, selected)
    setText(text)
  }
}
