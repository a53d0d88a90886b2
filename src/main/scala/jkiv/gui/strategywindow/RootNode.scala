/*
 * Top of the lemma tree holding the spec and lemma base nodes built by makeTree; its children come
 * from the fixed childs list, copied into an ArrayList for the children enumeration.
 */
package jkiv.gui.strategywindow

import javax.swing.tree._
import java.util.ArrayList
import java.util.Collections
import java.util.Enumeration

class RootNode(val childs : List[LemmaTreeNode]) extends LemmaTreeNode {
  override def children() : Enumeration[_ <: TreeNode] = {
    var templist = new ArrayList[LemmaTreeNode]
    childs.foreach(templist.add(_))
    return Collections.enumeration(templist);
  }

  override def getAllowsChildren() = true
  override def getChildAt(childIndex : Int) : TreeNode = childs(childIndex)
  override def getChildCount() = childs.length
  override def getIndex(node : TreeNode) = childs.indexOf(node)
  override def isLeaf() = false
  /**
   * The state functions test a parent's type with isInstanceOf, not this name.
   */
  override def toString() = "RootNode"
}
