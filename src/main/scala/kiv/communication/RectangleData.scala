/*
 * Immutable record pairing a tree id with an integer rectangle's position and size.
 */
package kiv.communication

case class RectangleData(treeid : Int, xcoord : Int, ycoord : Int, width : Int, height : Int)
