package kiv.gui

import kiv.util.KivType

/**
 * The sizes of a drawn proof tree, in pixels: each node is a box of nodewidth x nodeheight;
 * neighbouring boxes are distwidth apart, the levels of the tree distheight apart. title is the
 * title of the tree window; comments longer than commentlength characters are cut.
 */
case class PTParams(nodewidth : Int,
                    nodeheight : Int,
                    distwidth : Int,
                    distheight : Int,
                    title : String,
                    commentlength : Int) extends KivType
