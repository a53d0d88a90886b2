// A stand-in for the outside editor: the real editor is an outside program that does not ship
// with the system. This small program binds "KIVEditor" in an RMI registry that it starts on the
// port of the system property kiv.editor.port (default 1099), prints each call it gets, and shows
// the file of openEditor/openTheorem in a plain text window whose Save writes it back.
package kiv.editor

import java.awt.BorderLayout
import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.rmi.registry.{LocateRegistry, Registry}
import java.rmi.server.UnicastRemoteObject
import javax.swing.{JButton, JFrame, JScrollPane, JTextArea, SwingUtilities}

object EditorStandIn extends EditorRemote {
  // held here so that the registry is not collected while the program runs
  private var registry: Registry = _

  def main(args: Array[String]): Unit = {
    val port = Integer.getInteger("kiv.editor.port", Registry.REGISTRY_PORT).intValue
    registry = LocateRegistry.createRegistry(port)
    registry.rebind("KIVEditor", UnicastRemoteObject.exportObject(this, 0))
    println("Editor stand-in: KIVEditor bound in the RMI registry on port " + port)
  }

  /** A window with the text of the file; Save writes the text back to the file. */
  private def show(file: String, title: String): Unit = SwingUtilities.invokeLater { () =>
    val f = new File(file)
    val text = new JTextArea(if (f.exists) new String(Files.readAllBytes(f.toPath), UTF_8) else "", 30, 90)
    val save = new JButton("Save")
    save.addActionListener { _ =>
      Files.write(f.toPath, text.getText.getBytes(UTF_8))
      println("Saved " + file)
    }
    val frame = new JFrame(title)
    frame.getContentPane.add(new JScrollPane(text), BorderLayout.CENTER)
    frame.getContentPane.add(save, BorderLayout.SOUTH)
    frame.pack()
    frame.setVisible(true)
  }

  def openEditor(file: String): Unit = {
    println("openEditor " + file)
    show(file, file)
  }

  def openTheorem(file: String, name: String): Unit = {
    println("openTheorem " + name + " in " + file)
    show(file, file + " (" + name + ")")
  }

  def updateDevgraph(devgraphPath: String): Unit = println("updateDevgraph " + devgraphPath)

  def gotoDefinition(file: String, symbol: String): Unit = println("gotoDefinition " + symbol + " in " + file)
}
