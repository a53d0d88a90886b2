/*
 * An event carrying a tree node's state flags and optional history; applying it forwards all ten
 * fields, in declaration order, to the GUI's treeNodeInfo.
 */
package kiv.communication

import kiv.proof.History

case class TreeNodeInfoEvent(treeId: Int,
                             prune: Boolean,
                             opthistory: Option[History],
                             switch: Boolean,
                             ginfo: Boolean,
                             valid: Boolean,
                             collapsed: Boolean,
                             collapseable: Boolean,
                             hasComment: Boolean,
                             isEditableComment: Boolean) extends Event {
  override def apply(GUI: GUIinterface): Unit = {
    // The Boolean ascription on ginfo only restates its type and changes nothing in what is
    // passed.
    GUI.treeNodeInfo(treeId,
      prune,
      opthistory,
      switch,
      ginfo: Boolean,
      valid,
      collapsed,
      collapseable,
      hasComment,
      isEditableComment)
  }
}
