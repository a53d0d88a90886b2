package kiv.gui

import kiv.proof.Comment

/**
 * A tree that the proof tree view can draw: a proof tree (kiv.proof.Tree) or a pattern tree
 * (kiv.mvmatch.PatTree). A leaf (seqp) is a premise; an inner node has a conclusion, its subtrees,
 * the comment on how it was made and, for a validated step, its validation tree (else null).
 * premno is the number of premises (leaves) below the node.
 */
trait PTTree {
  def seqp : Boolean
  def concl : PTTree
  def subtr : List[PTTree]
  def comment : Comment
  def valtree : PTTree
  def premno : Int
}
