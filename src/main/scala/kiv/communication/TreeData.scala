package kiv.communication

import kiv.gui.PTTreeinfo

import scala.collection.mutable.ListBuffer

/**
 * Being a case class, equality and hashing use only the constructor fields; the buffers,
 * rectangle, dowait and focus values below are ignored.
 */
case class TreeData(val current: Boolean, //a current proof tree, is being proven, not all nodes are created, guis are disabled etc.
                    val closed: Boolean, //window is being closed
                    val treeid: Int, //the id of the tree in the global tree hash set
                    val width: Int, //the width of the node at the bottom that is the widest
                    val height: Int, //the height of the leftmost path which is the longest
                    val maxy: Int, //the y-coordinate of the bottom line of the rectangles
                    val curX: Int, //the current x pos
                    val curY: Int, //the current y pos
                    val linewidth: Int, //the linewidth
                    val name: String, //the title of the window
                    val treeinfo: PTTreeinfo, //the tree information to be displayed
                    val data: TreeDataData) {
  val abovenextlist = ListBuffer[NodeTextData]()
  //list of text to be displayed above or next to the rectangles
  val linelist = ListBuffer[LineData]() //list of lines to be displayed
  val nodelist = ListBuffer[NodeData]()
  //list of nodes, a node is a a sequent, that is displayed at the bottom of every proof tree. it contains the sequent number, a rectangle, lines and the marker for a closed branch.
  var rectangle: RectangleData = null //a rectangle surrounding the current node

  /**
   * Text above a node is stored with the flag true; addTextNextToNode stores false in the same
   * list, keeping call order.
   */
  def addTextAboveNode(nodeno: Int, x: Int, y: Int, text: String) =
    abovenextlist += NodeTextData(nodeno, x, y, text, true)

  def addTextNextToNode(nodeno: Int, x: Int, y: Int, text: String) =
    abovenextlist += NodeTextData(nodeno, x, y, text, false)

  // this flag waits for an "OK" signal from the gui before sending the next proof tree
  var dowait: Boolean = false;
  /**
   * The underscore initializer leaves both focus coordinates at 0 until set.
   */
  var focus_x: Int = _
  var focus_y: Int = _
}
