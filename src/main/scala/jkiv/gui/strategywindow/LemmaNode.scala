/*
 * Wraps one lemma's info as a leaf in a Swing tree. Every child query answers null, zero or false.
 * toString supplies the lemma name for display, and other accessors expose the simplifier-rule
 * flags and a truncated pretty-printed lemma text.
 */
package jkiv.gui.strategywindow

import kiv.lemmabase._

import javax.swing.tree._;

class LemmaNode(lemmainfo : Lemmainfo0) extends LemmaTreeNode {

  override def children() : java.util.Enumeration[_ <: TreeNode] = {
    null;
  }

  override def isToplevelLemma : Boolean = {
    if(parent == null)
        return true;

    if ( !parent.isInstanceOf[LemmabaseNode] )
        return false;
    
    // A lemma counts as toplevel if it has no parent, or if its lemmabase parent has no parent of
    // its own or sits directly under a RootNode.
    return parent.parent == null || parent.parent.isInstanceOf[RootNode];
  }

  override def getAllowsChildren() : Boolean = {
    false;
  }
  
  override def getChildAt(childIndex : Int) : TreeNode = {
    null;
  }
  
  override def getChildCount() : Int = {
    0;
  }
  
  override def getIndex(node : TreeNode) : Int = {
    0; //dont care
  }
  
  override def isLeaf() : Boolean = {
    true;
  }

  def isSimpRule : Boolean = {
    lemmainfo.is_simprule;
  }

  def isLocalSimpRule : Boolean = {
    lemmainfo.is_localsimprule;
  }

  def theLemma : String = {
    kiv.printer.Prettyprint.xpp_truncated(lemmainfo.thelemma, 0, 5, false);
  } 

  override def toString() : String = {
    lemmainfo.lemmaname;
  } 

  override def childs : Null = {
    null;
  }
}
