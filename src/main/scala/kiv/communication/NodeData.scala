/*
 * Immutable case-class record holding a node number, sequence number, position, size, color,
 * comment text and one-character type.
 */
package kiv.communication

case class NodeData(nodeno: Int, seqno: Int, x: Int, y: Int, w: Int, h : Int, color:Int, comment: String, typ: Char)
