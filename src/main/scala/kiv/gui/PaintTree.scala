package kiv.gui

import scala.collection.mutable

import kiv.communication._
import kiv.printer.Prettyprint
import kiv.proof.{Comment, Goalinfo, Localelimtypeinfo, Localforwardtypeinfo, Localsimptypeinfo, Localsimptypeinfowithfeature,
                  Prooflemmagoaltypeinfo}
import kiv.util.{Basicfuns, GlobalOptions}

/**
 * The proof tree view on the system's side: lays a tree out into boxes and lines, sends the
 * drawing to the tree window (a ProofTreeEvent) and keeps, for each open tree window, its
 * PTTreeinfo, which answers the clicks of the window.
 * The root is drawn at the bottom, each son one level higher; a premise takes a column of its
 * own and an inner node stands below the middle of its sons.
 */
object PaintTree {
  /** The number of the last separate sequent window. */
  var numseqwin : Int = 0

  /** The line length of the sequents shown by a tree window. */
  var sy_sequent_line_length : Int = GlobalOptions.param_default_line_width

  /** Whether the sequents of tree windows are printed with abbreviations. */
  var pp_tree_abbreviation_mode : Boolean = false

  /**
   * Whether the premises closed by local simplifier rules are drawn; if not, the history of their
   * node lists the rules.
   */
  var _show_local_simprules_ : Boolean = false

  /** The colours that the nodes and lines name by their index. */
  val allcolors : List[String] =
    List("Tree.Node", "Tree.OpenGoal", "Tree.CurrentGoal", "Tree.ClosedGoal", "Tree.Collapsed", "Tree.Line", "Tree.Arrow")
  val nodecolor = 0
  val opencolor = 1
  val currentcolor = 2
  val closedcolor = 3
  val collapsedcolor = 4
  val linecolor = 5
  val arrowcolor = 6

  private val margin = 10

  private var lastid = 0
  private val treeinfos = mutable.Map[Int, PTTreeinfo]()
  /** The texts drawn right of nodes (draw_text_right_to_node), by window and node number. */
  private val nodetexts = mutable.Map[Int, List[(Int, String)]]()

  def default_params(title : String) : PTParams = {
    val unit = (12 * Scaling.geometryscale).toInt
    PTParams(unit, unit, 4 * unit, 2 * unit, title, 12)
  }

  def get_treeinfo(id : Int) : Option[PTTreeinfo] = synchronized { treeinfos.get(id) }

  /** The subtree at the path; the subtrees are counted from 1. */
  def tree_select(tree : PTTree, path : List[Int]) : PTTree =
    path.foldLeft(tree)((t, no) => t.subtr(no - 1))

  private def local_simprule_name(ginfo : Goalinfo) : Option[String] = ginfo.goaltypeinfo match {
    case Localsimptypeinfo(name) => Some(name)
    case Localsimptypeinfowithfeature(name, _) => Some(name)
    case Localforwardtypeinfo(name) => Some(name)
    case Localelimtypeinfo(name) => Some(name)
    case _ => None
  }

  /**
   * Divides the subtrees of a node, whose premises start after the first offset premises of the
   * tree, into the premises closed by local simplifier rules (their names) and the others, each
   * with its number among the subtrees and the number of premises before it. ginfos are the goal
   * infos of all premises of the tree.
   */
  def divide_localsr_realsubtr(offset : Int, subtrees : List[PTTree],
                               ginfos : List[Goalinfo]) : (List[String], List[(PTTree, Int, Int)]) = {
    val offsets = subtrees.scanLeft(offset)(_ + _.premno)
    val entries = subtrees.zip(offsets).zipWithIndex.map { case ((sub, off), i) =>
      val local = if (sub.seqp && off < ginfos.length) local_simprule_name(ginfos(off)) else None
      (local, (sub, i + 1, off))
    }
    (entries.flatMap(_._1), entries.filter(_._1.isEmpty).map(_._2))
  }

  private def comment_text(comm : Comment) : String =
    if (comm == null) ""
    else if (comm.cosicommentp()) comm.comtext
    else if (comm.textp()) comm.string
    else ""

  /** The history of a step, and the local simplifier rules that closed some of its premises. */
  def pp_comment(comm : Comment, localsimps : List[String]) : String = {
    val text =
      if (comm.cosicommentp()) {
        val hist = comm.comhist
        val lines = List("Rule: " + hist.histrulename,
                         "Heuristic: " + hist.histheuname,
                         "Applied to goal: " + hist.histgoalno,
                         "Premises: " + hist.histpremno,
                         "Argument: " + Prettyprint.pp(hist.histrulearg))
        val usercomment = if (comm.comtext == null || comm.comtext == "") Nil else List("", "Comment: " + comm.comtext)
        (lines ::: usercomment).mkString("\n")
      } else comment_text(comm)
    if (localsimps.isEmpty) text
    else text + "\n\nLocal simplifier rules used:\n" + localsimps.mkString("\n")
  }

  /** The label of a node: the rule of a step, or the lemma that closes a premise (null if none). */
  def get_short_comment(pnode : PTNode, params : PTParams) : String = {
    val tree = pnode.real_tree
    val full =
      if (tree.seqp) {
        if (pnode.ginfo == null || !PaintTreeBasic.is_closed_goal(pnode.ginfo)) null
        else scala.util.Try(pnode.ginfo.goaltypeinfo.thelemmagtinfo).getOrElse(null)
      }
      else if (tree.comment.cosicommentp()) tree.comment.comhist.histrulename
      else if (tree.comment.textp()) tree.comment.string
      else null
    if (full != null && full.length > params.commentlength) full.take(params.commentlength) + "..."
    else full
  }

  /** The rectangle that marks the node whose box is at pos. */
  def compute_rectangle(id : Int, pos : (Int, Int), wi : Int, hei : Int, distwi : Int, disthei : Int) : RectangleData = {
    val m = math.max(2, math.min(distwi, disthei) / 4)
    RectangleData(id, pos._1 - m, pos._2 - m, wi + 2 * m, hei + 2 * m)
  }

  /** The path of the selected node of the tree window treeid; fails if none is selected. */
  def last_selection_path(treeid : Int) : List[Int] =
    get_treeinfo(treeid) match {
      case Some(info) if info.support.lastpos != null => info.support.lastpos._3.treepos
      case _ => Basicfuns.print_error_anyfail("Please select a node of the tree first.")
    }

  /* ------------------------------ layout ------------------------------ */

  private def build(tree : PTTree, path : List[Int], offset : Int, ginfos : List[Goalinfo],
                    abbrev : Boolean, symbexec : Boolean, rootp : Boolean) : PTNode =
    if (tree.seqp) {
      val ginfo = if (offset < ginfos.length) ginfos(offset) else null
      new PTNode(tree, path, offset + 1, ginfo, Nil, ginfo != null && PaintTreeBasic.is_closed_goal(ginfo), false, null)
    } else {
      val subtrees =
        if (_show_local_simprules_) tree.subtr.zipWithIndex.zip(tree.subtr.scanLeft(offset)(_ + _.premno)).map {
          case ((sub, i), off) => (sub, i + 1, off)
        }
        else divide_localsr_realsubtr(offset, tree.subtr, ginfos)._2
      val sons = subtrees.map { case (sub, no, off) => build(sub, path :+ no, off, ginfos, abbrev, symbexec, false) }
      val closed = sons.forall(_.closed)
      // A chain of steps with one son each (a symbolic execution) is drawn as its lowest node.
      var drawn = sons
      var chain = false
      while (symbexec && drawn.length == 1 && !drawn.head.real_tree.seqp) {
        drawn = drawn.head.sub_t
        chain = true
      }
      val collapse = abbrev && closed && !rootp && sons.nonEmpty
      new PTNode(tree, path, offset + tree.premno, null, if (collapse) Nil else drawn, closed,
                 collapse || chain, comment_text(tree.comment))
    }

  private def depth(node : PTNode) : Int =
    if (node.sub_t.isEmpty) 0 else 1 + node.sub_t.map(depth).max

  /** Numbers the nodes in preorder and places them; gives the next free column. */
  private def place(node : PTNode, level : Int, column : Int, maxlevel : Int, params : PTParams,
                    counter : Array[Int]) : Int = {
    counter(0) += 1
    node.nodeno = counter(0)
    node.aby = margin + (maxlevel - level) * (params.nodeheight + params.distheight)
    if (node.sub_t.isEmpty) {
      node.abx = margin + column * (params.nodewidth + params.distwidth)
      column + 1
    } else {
      val next = node.sub_t.foldLeft(column)((col, son) => place(son, level + 1, col, maxlevel, params, counter))
      node.abx = (node.sub_t.head.abx + node.sub_t.last.abx) / 2
      next
    }
  }

  private def allnodes(node : PTNode) : List[PTNode] = node :: node.sub_t.flatMap(allnodes)

  /** The drawn node that shows premise premno: the deepest one whose premises include it. */
  private def node_of_premise(info : PTTreeinfo, premno : Int) : Option[(Int, Int, PTNode)] = {
    val holders = info.support.poslist.filter { case (_, _, n) =>
      n.premno - n.real_tree.premno < premno && premno <= n.premno }
    if (holders.isEmpty) None else Some(holders.maxBy(_._3.treepos.length))
  }

  private def layout(tree : PTTree, id : Int, title : String, ginfos : List[Goalinfo], currentp : Boolean,
                     abbrev : Boolean, currentgoal : Int, symbexec : Boolean) : PTTreeinfo = {
    val params = default_params(title)
    val root = build(tree, Nil, 0, ginfos, abbrev, symbexec, true)
    place(root, 0, 0, depth(root), params, Array(0))
    val nodes = allnodes(root)
    val support = new PTSupport(root, nodes.map(n => (n.abx, n.aby, n)), null)
    val info = new PTTreeinfo(id, params, support, tree, ginfos, 0, 0, 0, abbrev, symbexec, false, currentp, false, false)
    if (currentp && currentgoal > 0)
      node_of_premise(info, currentgoal).foreach { case (x, y, _) =>
        info.curpremno = currentgoal
        info.curpremno_x = x
        info.curpremno_y = y
      }
    info
  }

  private def node_color(info : PTTreeinfo, node : PTNode) : (Int, Char) =
    if (node.collapsed) (collapsedcolor, 'x')
    else if (!node.real_tree.seqp) (nodecolor, 'n')
    else if (node.closed) (closedcolor, 'c')
    else if (info.current && node.premno == info.curpremno) (currentcolor, 'g')
    else (opencolor, 'o')

  /** The arrows from the premises closed by a lemma of the same proof to the node of the lemma. */
  private def prooflemma_arrows(nodes : List[PTNode]) : List[PTArrow] =
    for {
      node <- nodes if node.real_tree.seqp && node.ginfo != null
      targetpath <- node.ginfo.goaltypeinfo match {
        case Prooflemmagoaltypeinfo(path) => List(path)
        case _ => Nil
      }
      target <- nodes.find(_.treepos == targetpath)
    } yield PTArrow(targetpath, node, target, 2, arrowcolor)

  /** The drawing of the tree of info, with the texts drawn right of its nodes. */
  def make_treedata(info : PTTreeinfo, dont_open_window : Boolean) : TreeData = {
    val params = info.params
    val nodes = info.support.poslist.map(_._3)
    val wi = params.nodewidth
    val hei = params.nodeheight
    val maxx = if (nodes.isEmpty) 0 else nodes.map(_.abx).max
    val maxy = if (nodes.isEmpty) 0 else nodes.map(_.aby).max + hei
    val root = info.support.nodes
    val (curx, cury) =
      if (info.curpremno > 0) (info.curpremno_x, info.curpremno_y)
      else if (root != null) (root.abx, root.aby) else (0, 0)
    val data = TreeData(info.current, false, info.id,
                        maxx + wi + params.distwidth + 8 * params.commentlength + margin,
                        maxy + margin, maxy, curx, cury, 1, params.title, info, TreeDataBegin(dont_open_window, allcolors))
    for (node <- nodes) {
      val (color, typ) = node_color(info, node)
      val seqno = if (node.ginfo != null) node.ginfo.goalno else 0
      val label = get_short_comment(node, params)
      data.nodelist += NodeData(node.nodeno, seqno, node.abx, node.aby, wi, hei, color, if (label == null) "" else label, typ)
      for (son <- node.sub_t)
        data.linelist += LineData(node.nodeno, son.nodeno, false, node.abx + wi / 2, node.aby,
                                  son.abx + wi / 2, son.aby + hei, linecolor)
    }
    for (arrow <- prooflemma_arrows(nodes))
      data.linelist += LineData(arrow.source.nodeno, arrow.target.nodeno, true, arrow.source.abx + wi, arrow.source.aby + hei / 2,
                                arrow.target.abx + wi, arrow.target.aby + hei / 2, arrow.color)
    for ((nodeno, text) <- synchronized { nodetexts.getOrElse(info.id, Nil) }.reverse;
         node <- nodes.find(_.nodeno == nodeno))
      data.addTextNextToNode(nodeno, node.abx + wi + 4, node.aby + hei, text)
    val slp = info.support.lastpos
    if (slp != null) data.rectangle = compute_rectangle(info.id, (slp._1, slp._2), wi, hei, params.distwidth, params.distheight)
    data.focus_x = curx
    data.focus_y = cury
    data
  }

  def send_tree(info : PTTreeinfo, dont_open_window : Boolean) : Unit = {
    info.painted = true
    DialogFactory.getInstance.jkiv_send_scala(ProofTreeEvent(make_treedata(info, dont_open_window)))
  }

  /**
   * Draws the tree in the tree window id (a new window if id is 0) and gives the id of the window.
   * ginfos are the goal infos of the premises; with currentp the premise currentgoal is the
   * current goal. abbrev collapses the closed branches, symbexec the chains of steps with one
   * premise each. Unless noreusep, the node selected in the window stays selected. With
   * dont_open_window a window that is not open (or hidden) is not opened.
   */
  def pptree_no_options(tree : PTTree, id : Int, title : String, ginfos : List[Goalinfo], currentp : Boolean,
                        abbrev : Boolean, currentgoal : Int, symbexec : Boolean, noreusep : Boolean,
                        dont_open_window : Boolean) : Int = {
    val newid = synchronized {
      if (id != 0) id else { lastid += 1; lastid }
    }
    val info = layout(tree, newid, title, ginfos, currentp, abbrev, currentgoal, symbexec)
    val old = get_treeinfo(newid)
    if (!noreusep)
      for (oldinfo <- old; oldpos <- Option(oldinfo.support.lastpos);
           pos <- info.support.poslist.find(_._3.treepos == oldpos._3.treepos)) {
        pos._3.displayed = true
        info.support.lastpos = pos
      }
    // A hidden window stays hidden when it is only to be updated.
    val hidden = dont_open_window && old.exists(_.hidden)
    info.set_hidden(hidden)
    synchronized {
      treeinfos(newid) = info
      nodetexts.remove(newid)
    }
    if (!hidden) send_tree(info, dont_open_window)
    // the node kept selected may now be another kind of node: its menu follows the new tree
    if (!hidden && info.support.lastpos != null) PTTreeinfo.send_node_info(newid, info.support.lastpos, info.params)
    newid
  }

  /** Shows the tree window id again after it was hidden. */
  def open_tree(id : Int) : Unit =
    get_treeinfo(id).foreach { info =>
      info.set_hidden(false)
      send_tree(info, false)
    }

  /** Closes the tree window id; with hidep it can be opened again. */
  def close_tree(id : Int, hidep : Boolean) : Unit = {
    val info = get_treeinfo(id)
    if (hidep) info.foreach(_.set_hidden(true))
    else synchronized {
      treeinfos.remove(id)
      nodetexts.remove(id)
    }
    val title = info.map(_.params.title).getOrElse("")
    DialogFactory.getInstance.jkiv_send_scala(ProofTreeEvent(
      TreeData(false, true, id, 0, 0, 0, 0, 0, 1, title, info.orNull, TreeDataBegin(true, allcolors))))
  }

  /** Moves the view of the tree window id to the node of premise goalno. */
  def focus_tree(id : Int, goalno : Int) : Unit =
    for (info <- get_treeinfo(id); (x, y, _) <- node_of_premise(info, goalno))
      DialogFactory.getInstance.jkiv_send_scala(FocusTreeEvent(id, x, y))

  /** Writes text right of the node at treepath (or of the drawn node that holds it). */
  def draw_text_right_to_node(id : Int, treepath : List[Int], text : String) : Unit =
    for (info <- get_treeinfo(id)) {
      val holders = info.support.poslist.map(_._3).filter(n => treepath.startsWith(n.treepos))
      if (holders.nonEmpty) {
        val node = holders.maxBy(_.treepos.length)
        synchronized { nodetexts(id) = (node.nodeno, text) :: nodetexts.getOrElse(id, Nil) }
        if (!info.hidden) send_tree(info, true)
      }
    }
}
