/*
 * Declares the editor operations and a factory that picks a proxy by a fixed protocol constant.
 */
package kiv.editor

trait EditorServer[A] {

  def openEditor(file:String)
  def openTheorem(file: String, name: String)
  def updateDevgraph(devgraphPath: String)
  def gotoDefinition(file: String, op: A)
}

object EditorServer {

  private val CONNECTION_PROTOCOL = "RMI"

  def getEditorServerProxy[A](displayCallback: (String, String) => Unit): EditorServer[A] = {
    // With the constant set to RMI, the exception branch is never reached.
    if(CONNECTION_PROTOCOL == "RMI") {
      new EditorRmiProxy[A](displayCallback)
    }
    else {
      throw new IllegalArgumentException(s"Unsupported connection protocol configured: $CONNECTION_PROTOCOL")
    }
  }

}
