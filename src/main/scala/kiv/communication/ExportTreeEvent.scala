package kiv.communication

/**
	* Exports a proof tree.
	*
	* @param treeId id of tree as given by [[kiv.communication.NewTreeEvent]]
	* @param filename file name of target file
	*/
case class ExportTreeEvent(treeId: Int,
                           filename: String) extends Event {
  /**
   * The filename is passed as a plain string; no path checks happen here.
   */
  override def apply(GUI: GUIinterface): Unit =
    GUI.exportTree(treeId, filename)
}
