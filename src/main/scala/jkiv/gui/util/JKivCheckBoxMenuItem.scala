package jkiv.gui.util

import javax.swing.{Action, JCheckBoxMenuItem}

import jkiv.GlobalProperties

/** A menu entry with a tick, set at first as selected says; a click runs the action. */
class JKivCheckBoxMenuItem(action: Action, selected: Boolean) extends JCheckBoxMenuItem(action) {
  setFont(GlobalProperties.getFont("Label"))
  setSelected(selected)
}
