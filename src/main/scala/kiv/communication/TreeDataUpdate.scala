/*
 * Payload for TreeData.data that carries a from and a to node number and a node shift.
 */
package kiv.communication

case class TreeDataUpdate(val updateFromNode: Int, val updateToNode: Int, val nodeShift: Int) extends TreeDataData
