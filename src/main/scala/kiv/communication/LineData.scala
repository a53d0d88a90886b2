/*
 * Immutable case-class record holding source and target numbers, their coordinates, an arrow flag
 * and an integer color.
 */
package kiv.communication

case class LineData(src_no : Int, trg_no : Int, arrowp : Boolean, src_x : Int, src_y : Int, trg_x : Int, trg_y: Int, color : Int)
