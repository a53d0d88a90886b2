package jkiv.gui.tree

import java.awt.{BorderLayout, FlowLayout}
import java.awt.event.{WindowAdapter, WindowEvent}
import javax.swing.{JButton, JFrame, JPanel, WindowConstants}

import jkiv.KIVSystem
import jkiv.gui.util.JKivScrollPane
import kiv.communication.{TreeContinueCommand, TreeData, TreeQuitCommand}

/** The window of a proof tree: its TreePanPanel; closing it quits the tree (TreeQuitCommand). */
class TreeWindow(val panel: TreePanPanel) extends JFrame {
  private val continueButton = new JButton("Continue")
  continueButton.addActionListener(_ => { continueButton.setEnabled(false); KIVSystem.sendKIV(TreeContinueCommand(panel.treeid)) })
  private val buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT))
  buttons.add(continueButton)
  private val scroll = new JKivScrollPane(panel)
  getContentPane.setLayout(new BorderLayout)
  getContentPane.add(scroll, BorderLayout.CENTER)
  getContentPane.add(buttons, BorderLayout.SOUTH)
  setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE)
  addWindowListener(new WindowAdapter {
    override def windowClosing(e: WindowEvent): Unit = KIVSystem.sendKIV(TreeQuitCommand(panel.treeid))
  })

  /** Shows td; the window is sized to the tree (within bounds) when it is first shown. */
  def show(td: TreeData): Unit = {
    setTitle(td.name)
    panel.setTreeData(td)
    buttons.setVisible(td.dowait)
    continueButton.setEnabled(td.dowait)
    if (!isVisible) {
      // sized before it has a native window (a size set after pack() can be undone by the window
      // system's late notice of the packed size)
      val packed = getPreferredSize
      setSize(math.min(math.max(packed.width + 20, 300), 900), math.min(math.max(packed.height + 20, 400), 700))
      setLocationRelativeTo(jkiv.gui.KivDialog.owner)
      setVisible(true)
      panel.focus(td.focus_x, td.focus_y)
    }
  }

  /** Closes the window and the sequent windows of its tree. */
  def close(): Unit = {
    panel.disposeWindows()
    dispose()
  }
}
