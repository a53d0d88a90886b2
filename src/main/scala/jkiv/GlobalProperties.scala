package jkiv

import java.awt.{Color, Cursor, Font, Image, RenderingHints}
import java.awt.image.BufferedImage

import kiv.gui.Scaling

/**
 * The settings that the windows read: the colours and fonts of their parts (by name, e.g.
 * "StrategyFrame.Rules.BG" or "Label"), whether the user is an expert, the icons of the tool bars
 * and the cursors. initStatic is called once before the windows open.
 */
object GlobalProperties {
  private var expertMode = false

  def initStatic(expert: Boolean): Unit = {
    expertMode = expert
    // Swing's own widgets take the size of the text the windows show.
    javax.swing.UIManager.put("ToolTip.font", getFont("Label"))
  }

  def getExpertMode(): Boolean = expertMode

  /** Colours whose part name asks for more than the plain defaults below. */
  private val colors: Map[String, Color] = Map(
    "Sequent.FG" -> Color.black,
    "Sequent.MarkUnknown" -> new Color(0, 0, 200),
    "Sequent.MarkRule" -> new Color(200, 0, 0),
    "Sequent.MarkChanged" -> new Color(0, 140, 0),
    "Sequent.MarkRuleChanged" -> new Color(170, 0, 170),
    "Sequent.HighlightLocal" -> new Color(255, 255, 150),
    "Sequent.HighlightGlobal" -> new Color(180, 230, 255),
    "InfoWindow.Comment.FG" -> new Color(0, 0, 140),
    "SequentWindow.Comment.FG" -> new Color(0, 0, 140),
    "StrategyFrame.Rules.Slct.BG" -> new Color(60, 90, 160),
    "StrategyFrame.Rules.Slct.FG" -> Color.white,
    "Simplifier.Slct.BG" -> new Color(60, 90, 160),
    "Simplifier.Slct.FG" -> Color.white,
    "Simplifier.Frame.FG" -> new Color(0, 0, 140),
    "Devgraph.Line" -> Color.darkGray,
    "Devgraph.Selected" -> new Color(255, 200, 0),
    "Tree.Node" -> new Color(0, 0, 160),
    "Tree.OpenGoal" -> new Color(200, 0, 0),
    "Tree.CurrentGoal" -> new Color(230, 120, 0),
    "Tree.ClosedGoal" -> new Color(0, 140, 0),
    "Tree.Collapsed" -> new Color(120, 120, 120),
    "Tree.Line" -> Color.black,
    "Tree.Arrow" -> new Color(0, 100, 200),
    // the theorems of the theorem list by their proof status (TheoremView.colorName)
    "ThmlistAxiom" -> new Color(220, 225, 245),
    "ThmlistProved" -> new Color(190, 240, 190),
    "ThmlistPartial" -> new Color(255, 240, 170),
    "ThmlistNeedProof" -> new Color(255, 215, 175),
    "ThmlistUnproved" -> Color.white,
    "ThmlistUsedInvalid" -> new Color(255, 200, 150),
    "ThmlistSigInvalid" -> new Color(215, 160, 160),
    "ThmlistInvalid" -> new Color(255, 170, 170),
    "ThmlistForcedInvalidPartiallyProved" -> new Color(255, 205, 190),
    "ThmlistForcedInvalidProved" -> new Color(235, 200, 225))

  /**
   * The colour of a part: the table above, else black for a foreground (".FG"), white for the
   * background of text ("Sequent", "Info", "Goal", "Rules", "Simplifier") and light grey for the
   * other backgrounds.
   */
  def getColor(name: String): Color = colors.getOrElse(name, {
    if (name.endsWith("FG")) Color.black
    else if (List("Sequent.", "Info.", "Goal.", "Rules.", "Simplifier.", "TheoremBase").exists(name.contains)) Color.white
    else new Color(230, 230, 230)
  })

  /** The font of a kind of text: formulas ("KIV", "Sequent", "Rule") in a font with their symbols, the rest plain. */
  def getFont(name: String): Font = {
    val size = (12 * Scaling.fontscale).toInt
    name match {
      case "KIV" | "Sequent" | "Rule" => new Font(Font.MONOSPACED, Font.PLAIN, size)
      case "Title" => new Font(Font.SANS_SERIF, Font.BOLD, size + 2)
      case _ => new Font(Font.SANS_SERIF, Font.PLAIN, size)
    }
  }

  val WaitCursor: Cursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)
  val DefaultCursor: Cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)

  /** A tool bar icon: a square of the colour with the text on it. */
  private def icon(text: String, bg: Color): Image = {
    val size = (22 * Scaling.geometryscale).toInt
    val img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
    val g = img.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.setColor(bg)
    g.fillRoundRect(1, 1, size - 2, size - 2, 6, 6)
    g.setColor(Color.white)
    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, (size * 0.5).toInt))
    val fm = g.getFontMetrics
    g.drawString(text, (size - fm.stringWidth(text)) / 2, (size + fm.getAscent - fm.getDescent) / 2)
    g.dispose()
    img
  }

  private val blue = new Color(50, 90, 160)
  val saveImg: Image = icon("S", blue)
  val editImg: Image = icon("E", blue)
  val loadTheoremsImg: Image = icon("L", blue)
  val reloadAllImg: Image = icon("R", blue)
  val closeImg: Image = icon("X", new Color(160, 50, 50))
  val undoImg: Image = icon("\u21b6", blue)
  val proofTreeImg: Image = icon("T", new Color(50, 130, 50))
  val previousImg: Image = icon("<", blue)
  val nextImg: Image = icon(">", blue)
  val heuristicsOnImg: Image = icon("H", new Color(50, 150, 50))
  val heuristicsOffImg: Image = icon("H", new Color(150, 150, 150))
}
