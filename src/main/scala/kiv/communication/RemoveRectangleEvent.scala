package kiv.communication

/** Removes the rectangle that marks the current node from the tree window treeId. */
case class RemoveRectangleEvent(treeId: Int) extends Event {
  override def apply(GUI: GUIinterface): Unit = GUI.removeRectangle(treeId)
}
