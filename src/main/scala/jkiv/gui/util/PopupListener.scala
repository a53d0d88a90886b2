package jkiv.gui.util

import java.awt.event.{MouseAdapter, MouseEvent}
import javax.swing.JPopupMenu

/** Shows the popup menu that createPopupMenu builds where the popup button is pressed (null: none). */
abstract class PopupListener extends MouseAdapter {
  protected def createPopupMenu(e: MouseEvent): JPopupMenu

  override def mousePressed(e: MouseEvent): Unit = maybeShowPopup(e)
  override def mouseReleased(e: MouseEvent): Unit = maybeShowPopup(e)

  private def maybeShowPopup(e: MouseEvent): Unit =
    if (e.isPopupTrigger) {
      val popup = createPopupMenu(e)
      if (popup != null) popup.show(e.getComponent, e.getX, e.getY)
    }
}
