package jkiv.gui.util

import java.awt.Component
import javax.swing.JScrollPane

/** A scroll pane that scrolls by lines of text rather than by pixels. */
class JKivScrollPane(view: Component) extends JScrollPane(view) {
  getVerticalScrollBar.setUnitIncrement(16)
  getHorizontalScrollBar.setUnitIncrement(16)
}
