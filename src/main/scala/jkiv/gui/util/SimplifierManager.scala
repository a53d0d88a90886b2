package jkiv.gui.util

import java.awt.{Component, Container, GridLayout}
import javax.swing.{JComponent, JList}

/**
 * Lays out the lists of simplifier rules in panel, one below the other: showRules shows those
 * that hold rules (all of them while none does).
 */
class SimplifierManager(panel: JKivPanel) {
  private var parts: List[(JComponent, String)] = Nil

  def add(comp: JComponent, label: String): Unit = {
    parts = parts :+ ((comp, label))
    showRules()
  }

  private def listSize(c: Component): Int = c match {
    case l: JList[_] => l.getModel.getSize
    case cont: Container => cont.getComponents.map(listSize).sum
    case _ => 0
  }

  def showRules(): Unit = {
    val nonempty = parts.filter(p => listSize(p._1) > 0)
    val shown = if (nonempty.isEmpty) parts else nonempty
    panel.removeAll()
    panel.setLayout(new GridLayout(math.max(1, shown.length), 1))
    shown.foreach(p => panel.add(p._1))
    panel.revalidate()
    panel.repaint()
  }
}
