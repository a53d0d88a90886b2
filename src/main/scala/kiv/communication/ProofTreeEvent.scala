/*
 * When applied, hands its TreeData to GUIinterface.proofTree without changing it.
 */
package kiv.communication

case class ProofTreeEvent(treeData : TreeData) extends Event {
  override def apply(GUI : GUIinterface) { GUI.proofTree(treeData) }
}
