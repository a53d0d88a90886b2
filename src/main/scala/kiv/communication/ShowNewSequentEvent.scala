/*
 * An event that, when applied, hands a new sequent with its label, text colour name, comment and
 * goal ids to the GUI.
 */
package kiv.communication

case class ShowNewSequentEvent(label: String,
                               treeId: Int,
                               textColorName: String,
                               seq: Sequent,
                               comment: String,
                               goalID: Int,
                               goalIDx: Int,
                               goalIDy: Int) extends Event {
  override def apply(GUI: GUIinterface): Unit = {
    // All eight fields pass through unchanged, in declaration order.
    GUI.showNewsequent(label, treeId, textColorName, seq, comment, goalID, goalIDx, goalIDy)
  }
}
