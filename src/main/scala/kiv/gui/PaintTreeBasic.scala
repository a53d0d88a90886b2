package kiv.gui

import kiv.communication.{ContextNode, Marking, MarkingType}
import kiv.proof.{Goalinfo, Maingoaltype}
import kiv.rule.Fmapos

/** The helpers of the proof tree view that do not depend on a drawn tree. */
object PaintTreeBasic {
  /** A sequent of a tree window is printed with at most this many lines. */
  var _max_sequent_lines_ : Int = 200

  /** Integer division rounding down, also for negative numbers. */
  def floor(x : Int, y : Int) : Int = Math.floorDiv(x, y)

  /** Only the main goals are open; a lemma goal is closed by its lemma. */
  def is_closed_goal(ginfo : Goalinfo) : Boolean = ginfo.goaltype != Maingoaltype

  /**
   * The paths in a printed sequent of the formulas at the positions: (0 0 i) is the antecedent
   * formula i (counted from 0), (1 0 i) the succedent formula i.
   */
  def fmaposses_to_paths(fmaposses : List[Fmapos]) : List[List[Int]] =
    fmaposses.map(fpos => List(if (fpos.theloc.leftlocp) 0 else 1, 0, fpos.thepos - 1))

  private def find_context(path : List[Int], node : ContextNode) : Option[ContextNode] =
    if (node == null) None
    else if (node.path == path) Some(node)
    else node.children.iterator.map(find_context(path, _)).collectFirst { case Some(n) => n }

  /**
   * The markings of the parts at the paths in the printed text whose parts contexttree locates.
   * A path whose part is not in the text gets no marking; with warn this is reported.
   */
  def paths_to_markings(paths : List[List[Int]], contexttree : ContextNode, markingtype : MarkingType,
                        warn : Boolean) : List[Marking] =
    paths.flatMap(path => find_context(path, contexttree) match {
      case Some(node) => List(Marking(node.start, node.end - node.start, markingtype))
      case None =>
        if (warn) Console.err.println("No marking for the path " + path.mkString("(", " ", ")") + " of the sequent.")
        Nil
    })
}
