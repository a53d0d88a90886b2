package kiv.gui

import kiv.proof.Goalinfo

/**
 * A drawn node of a proof tree:
 *  - real_tree: the subtree of the proof that the node shows,
 *  - treepos: its path from the root (subtrees counted from 1),
 *  - premno: the number of premises of the whole tree up to and including those below the node,
 *  - ginfo: the goal info of a premise (null for an inner node),
 *  - sub_t: the drawn sons,
 *  - closed: whether no open goal is below the node,
 *  - collapsed: whether the sons of the node are not drawn,
 *  - comment: the text of the node's comment (null for a premise, which has none to edit),
 *  - nodeno: the number of the node in the drawing, abx and aby the position of its box,
 *  - displayed: whether it is the selected node.
 */
class PTNode(val real_tree : PTTree,
             val treepos : List[Int],
             val premno : Int,
             val ginfo : Goalinfo,
             var sub_t : List[PTNode],
             val closed : Boolean,
             val collapsed : Boolean,
             val comment : String) {
  var nodeno : Int = 0
  var abx : Int = 0
  var aby : Int = 0
  var displayed : Boolean = false
}
