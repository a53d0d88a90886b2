package jkiv.gui.util

import javax.swing.JPopupMenu

import jkiv.GlobalProperties

/**
 * A popup menu that knows whether one of its entries was chosen: a menu that the system waits
 * for answers "cancel" when it closes unanswered.
 */
class ExtJPopupMenu extends JPopupMenu {
  @volatile private var answered = false
  setFont(GlobalProperties.getFont("Label"))

  def setAnswered(): Unit = answered = true
  def isAnswered: Boolean = answered
}
