package jkiv.gui

import javax.swing.{JDialog, JFrame}

import jkiv.GlobalProperties

/** A window of the system beside its main window (which owns it). */
class KivDialog(title: String) extends JDialog(KivDialog.owner, title) {
  getContentPane.setBackground(GlobalProperties.getColor("Dialog.BG"))
}

object KivDialog {
  /** The main window, once it is open. */
  var owner: JFrame = null
}
