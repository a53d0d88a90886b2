package kiv.proof

import kiv.util.KivType

/**
 * The current proof: its tree and the goal infos of the tree's premises, in premise order.
 */
case class Treeinfo(treeinfotree : Tree, treeinfoinfos : List[Goalinfo]) extends KivType
