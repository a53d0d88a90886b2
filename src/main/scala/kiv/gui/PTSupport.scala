package kiv.gui

/**
 * The drawn nodes of a tree window: nodes is the drawn root, poslist holds each drawn node with
 * the position (x, y) of the upper left corner of its box, and lastpos the selected entry of
 * poslist (null when no node is selected).
 */
class PTSupport(var nodes : PTNode,
                var poslist : List[(Int, Int, PTNode)],
                var lastpos : (Int, Int, PTNode))
