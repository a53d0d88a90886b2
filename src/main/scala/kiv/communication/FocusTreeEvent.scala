/*
 * When applied, passes the tree id and coordinates unchanged to GUIinterface.focusTree.
 */
package kiv.communication

case class FocusTreeEvent(treeid : Int, curX : Int, curY : Int) extends Event {
  override def apply(GUI : GUIinterface) { GUI.focusTree(treeid, curX, curY) }
}
