/*
 * Immutable case-class record pairing a node number with a position, a text string and an above
 * flag.
 */
package kiv.communication

case class NodeTextData(nodeno : Int, x: Int, y : Int, text : String, above: Boolean)
