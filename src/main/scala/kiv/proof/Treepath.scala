package kiv.proof

import kiv.util.KivType

/**
 * The position of a node in a proof tree: the numbers (from 1) of the subtrees taken on the way
 * down from the root. The root has the empty path.
 */
case class Treepath(thetreepath : List[Int]) extends KivType {
  /**
   * The path of the no-th subtree of this node.
   */
  def inc_treepath(no : Int) : Treepath = Treepath(thetreepath :+ no)
}
