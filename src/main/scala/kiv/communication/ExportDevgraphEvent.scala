package kiv.communication

import java.io.File

/**
	* Exports the development graph.
	*
	* @param file target file
	*/
case class ExportDevgraphEvent(file: File) extends Event {
  /**
   * The File is handed over as given; no existence or path checks happen here.
   */
  override def apply(GUI: GUIinterface): Unit =
    GUI.exportDevgraph(file)
}
