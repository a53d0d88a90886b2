/*
 * Forwards each editor request to a single proxy, built once when this object first loads, with
 * DialogFct.display as its message callback.
 */
package kiv.editor

import kiv.expr.Op
import kiv.gui.DialogFct

object EditorLauncher {

  val editorProxy: EditorServer[Op] = EditorServer.getEditorServerProxy(DialogFct.display)
  def gotoDefinition(file: String, op: Op) = editorProxy.gotoDefinition(file, op)
  def openEditor(file: String) = editorProxy.openEditor(file)
  def openTheorem(file: String, name: String) = editorProxy.openTheorem(file, name)
  def updateDevgraph(devgraphPath: String) = editorProxy.updateDevgraph(devgraphPath)

}
