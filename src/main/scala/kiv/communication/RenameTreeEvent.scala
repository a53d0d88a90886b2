package kiv.communication

/**
	* Renames a proof tree.
	*
	* @param treeId id of tree as given by [[kiv.communication.NewTreeEvent]]
	* @param newTitle new tree name
	*/
case class RenameTreeEvent(treeId: Int,
                           newTitle: String) extends Event {
  /**
   * treeId must be an id already handed out by NewTreeEvent.
   */
  override def apply(GUI: GUIinterface): Unit =
    GUI.renameTree(treeId, newTitle)
}
