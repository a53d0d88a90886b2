/*
 * An event whose apply forwards its four fields unchanged to the GUI's showTreeSequent.
 */
package kiv.communication

case class ShowTreeSequentEvent(label: String, treeId: Int, comment: String, seq: Sequent) extends Event {
  override def apply(GUI: GUIinterface): Unit = {
    GUI.showTreeSequent(label, treeId, comment, seq)
  }
}
