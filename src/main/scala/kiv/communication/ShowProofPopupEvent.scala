/*
 * Applying this event asks the GUI to show a proof popup for treeId.
 */
package kiv.communication

case class ShowProofPopupEvent(treeId : Integer) extends Event {
  override def apply(GUI : GUIinterface) = GUI.showProofPopup(treeId)
}
