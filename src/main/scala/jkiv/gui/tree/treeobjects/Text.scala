package jkiv.gui.tree.treeobjects

import java.awt.Color

/** A text drawn in a tree window at (x, y), e.g. beside a node whose sequent window is open. */
class Text(val x: Int, val y: Int, val text: String, val color: Color)
