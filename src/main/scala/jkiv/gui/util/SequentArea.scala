package jkiv.gui.util

import java.awt.Color
import javax.swing.JTextPane

import jkiv.GlobalProperties
import jkiv.database.Sequent
import kiv.communication.ContextNode
import kiv.expr.Expr
import kiv.parser.Location

/**
 * Shows a sequent with its markings. A click with the middle button highlights the expression
 * under the pointer everywhere: here, and through globalHighlightCallback in the other windows of
 * the same tree. applyStringHighlight marks the places of a text searched for.
 */
class SequentArea extends JTextPane {
  private var sequent: Sequent = Sequent.default
  private var globalLocs: List[Location] = Nil
  private var searchLocs: List[Location] = Nil

  /** Called with the expression the user highlights. */
  var globalHighlightCallback: Expr => Unit = (_ => ())

  setFont(GlobalProperties.getFont("Sequent"))
  setEditable(false)
  setSequent(sequent)

  addMouseListener(new java.awt.event.MouseAdapter {
    override def mouseClicked(e: java.awt.event.MouseEvent): Unit =
      if (e.getButton == java.awt.event.MouseEvent.BUTTON2) {
        val ctx = sequent.getContext(viewToModel(e.getPoint))
        if (ctx != null) sequent.obj_at_path(sequent.getSequent, ctx.path) match {
          case (ex: Expr, Nil) => globalHighlightCallback(ex)
          case _ =>
        }
      }
  })

  def getSequent: Sequent = sequent

  def setSequent(seq: Sequent): Unit = {
    sequent = if (seq == null) Sequent.default else seq
    sequent.setBackground(getBackground)
    globalLocs = Nil
    searchLocs = Nil
    setStyledDocument(sequent.getDocument)
    setCaretPosition(0)
  }

  def resetSequent(): Unit = setSequent(Sequent.default)

  def setForeground(name: String): Unit = setForeground(GlobalProperties.getColor(name))
  def setBackground(name: String): Unit = setBackground(GlobalProperties.getColor(name))

  override def setBackground(c: Color): Unit = {
    super.setBackground(c)
    if (sequent != null) sequent.setBackground(c)
  }

  /** The places in the text where expr is printed. */
  private def locationsOf(expr: Expr): List[Location] = {
    val seq = sequent.getSequent
    def walk(ctx: ContextNode): List[Location] =
      if (ctx == null) Nil
      else {
        val here = sequent.obj_at_path(seq, ctx.path) match {
          case (obj, Nil) if obj == expr => List(Location(0, 0, ctx.start, ctx.getLength))
          case _ => Nil
        }
        here ::: ctx.children.flatMap(walk)
      }
    if (expr == null || seq == null) Nil else walk(sequent.getContext())
  }

  /** Moves the highlight from the places of old_expr to those of new_expr (null: none). */
  def applyGlobalHighlight(old_expr: Expr, new_expr: Expr): Unit = {
    sequent.removeHighlight(globalLocs)
    globalLocs = locationsOf(new_expr)
    sequent.addHighlight(globalLocs, true)
    sequent.addHighlight(searchLocs, false)
    repaint()
  }

  /** Highlights each place where text occurs ("" : none). */
  def applyStringHighlight(text: String): Unit = {
    sequent.removeHighlight(searchLocs)
    val str = sequent.getSequentString
    searchLocs =
      if (text == null || text.isEmpty) Nil
      else Iterator.iterate(str.indexOf(text))(i => str.indexOf(text, i + 1)).takeWhile(_ >= 0)
        .map(i => Location(0, 0, i, text.length)).toList
    sequent.addHighlight(globalLocs, true)
    sequent.addHighlight(searchLocs, false)
    repaint()
  }
}
