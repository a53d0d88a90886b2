package kiv.editor

import java.rmi.{Remote, RemoteException}
import java.rmi.registry.{LocateRegistry, Registry}

/**
 * What the outside editor offers over RMI: it is bound as "KIVEditor" in the RMI registry on
 * this machine (port: system property kiv.editor.port, default 1099).
 */
trait EditorRemote extends Remote {
  @throws[RemoteException] def openEditor(file: String): Unit
  @throws[RemoteException] def openTheorem(file: String, name: String): Unit
  @throws[RemoteException] def updateDevgraph(devgraphPath: String): Unit
  @throws[RemoteException] def gotoDefinition(file: String, symbol: String): Unit
}

/**
 * The client of the outside editor. Each call looks the editor up anew, so an editor started
 * later is found; when none answers, displayCallback tells the user so.
 */
class EditorRmiProxy[A](displayCallback: (String, String) => Unit) extends EditorServer[A] {
  private val port = Integer.getInteger("kiv.editor.port", Registry.REGISTRY_PORT).intValue

  private def call(what: String)(f: EditorRemote => Unit): Unit =
    try f(LocateRegistry.getRegistry("localhost", port).lookup("KIVEditor").asInstanceOf[EditorRemote])
    catch {
      case e: Exception =>
        displayCallback("Editor", "The editor could not " + what + ":\n" + e.getMessage)
    }

  def openEditor(file: String): Unit = call("open " + file)(_.openEditor(file))
  def openTheorem(file: String, name: String): Unit = call("open " + name + " in " + file)(_.openTheorem(file, name))
  def updateDevgraph(devgraphPath: String): Unit = call("update the development graph")(_.updateDevgraph(devgraphPath))
  /** The symbol goes by its printed name. */
  def gotoDefinition(file: String, op: A): Unit =
    call("show the definition of " + op)(_.gotoDefinition(file, op.toString))
}
