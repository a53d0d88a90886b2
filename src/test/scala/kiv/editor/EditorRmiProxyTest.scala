/*
 * Checks that the proxy from EditorServer.getEditorServerProxy forwards editor calls over RMI to
 * the object bound as "KIVEditor" in a registry on the port named by the kiv.editor.port property,
 * and that it tells the user when no such object is bound. The test calls once before binding and
 * expects one message. It then binds a recording object, expects its calls in order and no further
 * message, and finally unexports both the recorder and the registry.
 */
package kiv.editor

import java.rmi.registry.LocateRegistry
import java.rmi.server.UnicastRemoteObject

import org.junit.Assert.assertEquals
import org.junit.Test

class EditorRmiProxyTest {
  /**
   * Appends one text per call, so the calls that are forwarded can be compared with their
   * arguments and order as a single list.
   */
  private class Recorder extends EditorRemote {
    var calls: List[String] = Nil
    def openEditor(file: String): Unit = calls :+= "open " + file
    def openTheorem(file: String, name: String): Unit = calls :+= "theorem " + name + " " + file
    def updateDevgraph(devgraphPath: String): Unit = calls :+= "devgraph " + devgraphPath
    def gotoDefinition(file: String, symbol: String): Unit = calls :+= "definition " + symbol + " " + file
  }

  @Test def callsReachTheEditorOrTellTheUser(): Unit = {
    // Port 0 makes the system choose a free port; the socket is closed at once so the registry can
    // take that port.
    val socket = new java.net.ServerSocket(0); val port = socket.getLocalPort; socket.close()
    System.setProperty("kiv.editor.port", port.toString)
    val registry = LocateRegistry.createRegistry(port)
    var messages: List[String] = Nil
    val proxy = EditorServer.getEditorServerProxy[String]((title, text) => messages :+= title + ": " + text)
    val recorder = new Recorder
    try {
      proxy.openEditor("specs/list/specification")
      assertEquals(1, messages.length)
      // Nothing is bound under "KIVEditor" yet, so the call cannot reach an editor and has to end
      // up at the user callback.
      assert(messages.head.startsWith("Editor: The editor could not open specs/list/specification"), messages)
      registry.bind("KIVEditor", UnicastRemoteObject.exportObject(recorder, 0))
      proxy.openTheorem("specs/list/sequents", "app-nil")
      proxy.gotoDefinition("specs/list/specification", "append")
      assertEquals(List("theorem app-nil specs/list/sequents", "definition append specs/list/specification"), recorder.calls)
      // Still one message, so the calls made after binding reached the recorder without any
      // message.
      assertEquals(1, messages.length)
    } finally {
      UnicastRemoteObject.unexportObject(recorder, true)
      UnicastRemoteObject.unexportObject(registry, true)
    }
  }
}
