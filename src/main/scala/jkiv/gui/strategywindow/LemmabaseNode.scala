/*
 * Swing tree node for one lemma base, either the top-level spec's own base or one instance, whose
 * children are its visible lemma nodes. Every TreeNode query is answered from the fixed childs
 * list, and its name doubles as a key in the companion's state maps.
 */
package jkiv.gui.strategywindow

import javax.swing.tree._
import java.util.ArrayList
import java.util.Collections
import java.util.Enumeration
import kiv.lemmabase._

class LemmabaseNode(val lb : Lemmabase, val libp : Boolean, val childs : List[LemmaTreeNode], val specname:String) extends LemmaTreeNode {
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
   * An empty name marks an uninstantiated base, and the same text is used in the settings file.
   */
  override def toString() = if(specname == "") "<uninstantiated>" else specname
}
