/*
 * Payload for TreeData.data that carries a flag to skip opening the window and a list of colour
 * strings.
 */
package kiv.communication

case class TreeDataBegin(val dont_open_window: Boolean, val allcolors: List[String]) extends TreeDataData
