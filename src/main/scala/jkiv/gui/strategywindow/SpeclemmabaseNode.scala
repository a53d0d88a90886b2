/*
 * Tree node for one specification's lemma bases. Its children are either its instance nodes or,
 * when exactly one instance is built, that instance's lemmas directly, and every TreeNode query
 * reads the fixed childs list.
 */
package jkiv.gui.strategywindow

import javax.swing.tree._
import java.util.ArrayList
import java.util.Collections
import java.util.Enumeration
import kiv.lemmabase._

class SpeclemmabaseNode(val spb : Speclemmabase, val libp : Boolean, val childs : List[LemmaTreeNode]) extends LemmaTreeNode {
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
   * The spec name is the key used in specStates and expSpecs.
   */
  override def toString() = spb.speclbname
}
