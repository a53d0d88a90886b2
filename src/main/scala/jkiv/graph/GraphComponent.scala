package jkiv.graph

import java.awt.{BasicStroke, Color, Dimension, Graphics, Graphics2D, Point, RenderingHints}
import java.awt.event.{InputEvent, MouseAdapter, MouseEvent}
import java.io.{File, PrintWriter}
import javax.swing.JPanel

import jkiv.GlobalProperties

/** A node that a GraphComponent draws: a box with the label in the colour. */
trait GraphNodeView[Id] {
  def id: Id
  def label: String
  /** The name of the node in the file of hidden nodes. */
  def name: String = label
  def color: Color
  /** Drawn with a dashed border (e.g. a unit of a library). */
  def dashed: Boolean
}

/** An edge that a GraphComponent draws, from the node source down to the node target. */
trait GraphEdgeView[Id] {
  def source: Id
  def target: Id
}

/** The nodes and edges of a graph, the nodes hidden and the nodes selected. */
class GraphView[Id, NV <: GraphNodeView[Id], EV <: GraphEdgeView[Id]] {
  var nodes: Map[Id, NV] = Map()
  var edges: List[EV] = Nil
  var hidden: Set[Id] = Set()
  private var selection: List[Id] = Nil

  def update(addNodes: List[NV], removeNodes: List[Id], renameOrUpdateNodes: Map[Id, NV],
             addEdges: List[EV], removeEdges: List[EV]): Unit = {
    nodes = nodes -- removeNodes ++ addNodes.map(n => n.id -> n)
    for ((old, n) <- renameOrUpdateNodes) {
      nodes = nodes - old + (n.id -> n)
      if (old != n.id) {
        selection = selection.map(s => if (s == old) n.id else s)
        hidden = hidden.map(s => if (s == old) n.id else s)
      }
    }
    edges = edges.filterNot(e => removeEdges.contains(e) || removeNodes.contains(e.source) || removeNodes.contains(e.target)) ++
      addEdges.filterNot(edges.contains)
    selection = selection.filter(nodes.contains)
  }

  /** Hides the nodes (only these); the file, if given, lists their names, one a line. */
  def hideNodes(nodesToHide: Set[NV], hiddenNodeFile: Option[File]): Unit = {
    hidden = nodesToHide.map(_.id)
    selection = selection.filterNot(hidden.contains)
    for (file <- hiddenNodeFile) {
      val out = new PrintWriter(file, "UTF-8")
      try nodesToHide.toList.map(_.name).sorted.foreach(out.println)
      finally out.close()
    }
  }

  def getSelection: List[NV] = selection.flatMap(nodes.get)
  def setSelection(ids: List[Id]): Unit = selection = ids.filter(nodes.contains)

  def visibleNodes: List[NV] = nodes.values.filterNot(n => hidden.contains(n.id)).toList
  def visibleEdges: List[EV] = edges.filter(e => nodes.contains(e.source) && nodes.contains(e.target) &&
                                                 !hidden.contains(e.source) && !hidden.contains(e.target))
}

/**
 * Draws a graph in layers: a node stands above the nodes its edges lead to. A click selects the
 * node under the pointer (with Ctrl: adds or removes it).
 */
class GraphComponent[Id, NV <: GraphNodeView[Id], EV <: GraphEdgeView[Id]] extends JPanel {
  val graphView = new GraphView[Id, NV, EV]
  private var boxes: Map[Id, java.awt.Rectangle] = Map()
  private val gap = 30
  private val boxHeight = 24

  setBackground(GlobalProperties.getColor("Devgraph.BG"))
  setFont(GlobalProperties.getFont("Label"))

  addMouseListener(new MouseAdapter {
    override def mousePressed(e: MouseEvent): Unit = {
      getCellAt(e.getX, e.getY) match {
        case Some(n) if (e.getModifiersEx & InputEvent.CTRL_DOWN_MASK) != 0 =>
          val sel = graphView.getSelection.map(_.id)
          graphView.setSelection(if (sel.contains(n.id)) sel.filterNot(_ == n.id) else sel :+ n.id)
        case Some(n) if e.getButton == MouseEvent.BUTTON1 || !graphView.getSelection.exists(_.id == n.id) =>
          graphView.setSelection(List(n.id))
        case Some(_) =>
        case None => if (e.getButton == MouseEvent.BUTTON1) graphView.setSelection(Nil)
      }
      repaint()
    }
  })

  /** The layer of each visible node: 0 for a node without edges down, else one above its lowest successor's. */
  private def layers: Map[Id, Int] = {
    val visible = graphView.visibleNodes.map(_.id).toSet
    val succs = graphView.visibleEdges.groupBy(_.source).map { case (k, es) => k -> es.map(_.target) }
    var memo = Map[Id, Int]()
    def layer(id: Id, seen: Set[Id]): Int = memo.getOrElse(id, {
      val l = succs.getOrElse(id, Nil).filterNot(seen.contains).map(s => layer(s, seen + id) + 1).foldLeft(0)(math.max)
      memo += (id -> l)
      l
    })
    visible.map(id => id -> layer(id, Set())).toMap
  }

  /** Lays the graph out again and redraws it. */
  def update(): Unit = {
    val fm = getFontMetrics(getFont)
    val ls = layers
    val top = if (ls.isEmpty) 0 else ls.values.max
    val rows = graphView.visibleNodes.groupBy(n => ls(n.id)).map { case (l, ns) => l -> ns.sortBy(_.label) }
    boxes = rows.toList.flatMap { case (l, ns) =>
      var x = gap
      ns.map { n =>
        val w = fm.stringWidth(n.label) + 16
        val r = new java.awt.Rectangle(x, gap + (top - l) * (boxHeight + 2 * gap), w, boxHeight)
        x += w + gap
        n.id -> r
      }
    }.toMap
    val width = if (boxes.isEmpty) 0 else boxes.values.map(r => r.x + r.width).max
    setPreferredSize(new Dimension(width + gap, gap + (top + 1) * (boxHeight + 2 * gap)))
    revalidate()
    repaint()
  }

  def getCellAt(x: Int, y: Int): Option[NV] =
    boxes.find(_._2.contains(x, y)).flatMap(b => graphView.nodes.get(b._1))

  /** The point in this component where a popup at (x, y) is fully visible. */
  def correctCoordinates(x: Int, y: Int): Point = {
    val v = getVisibleRect
    new Point(math.max(v.x, math.min(x, v.x + v.width - 10)), math.max(v.y, math.min(y, v.y + v.height - 10)))
  }

  override def paintComponent(g0: Graphics): Unit = {
    super.paintComponent(g0)
    val g = g0.asInstanceOf[Graphics2D]
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.setColor(GlobalProperties.getColor("Devgraph.Line"))
    for (e <- graphView.visibleEdges; s <- boxes.get(e.source); t <- boxes.get(e.target)) {
      val (x1, y1, x2, y2) = (s.x + s.width / 2, s.y + s.height, t.x + t.width / 2, t.y)
      g.drawLine(x1, y1, x2, y2)
      val a = math.atan2(y2 - y1, x2 - x1)
      for (d <- List(0.4, -0.4))
        g.drawLine(x2, y2, (x2 - 8 * math.cos(a + d)).toInt, (y2 - 8 * math.sin(a + d)).toInt)
    }
    val selected = graphView.getSelection.map(_.id).toSet
    val fm = g.getFontMetrics
    for (n <- graphView.visibleNodes; r <- boxes.get(n.id)) {
      g.setColor(if (selected.contains(n.id)) GlobalProperties.getColor("Devgraph.Selected") else n.color)
      g.fillRoundRect(r.x, r.y, r.width, r.height, 10, 10)
      g.setColor(Color.black)
      val stroke = g.getStroke
      if (n.dashed) g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, Array(4f, 3f), 0))
      g.drawRoundRect(r.x, r.y, r.width, r.height, 10, 10)
      g.setStroke(stroke)
      g.drawString(n.label, r.x + 8, r.y + (r.height + fm.getAscent - fm.getDescent) / 2)
    }
  }
}
