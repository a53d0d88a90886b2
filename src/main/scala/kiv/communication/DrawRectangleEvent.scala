/*
 * Carries a tree id, position and size, and passes them unchanged to the GUI's drawRectangle when
 * applied.
 */
package kiv.communication

case class DrawRectangleEvent(treeId: Int, x: Int, y: Int, width: Int, height: Int) extends Event{
  override def apply(GUI:GUIinterface) = GUI.drawRectangle(treeId, x, y, width, height)
}
