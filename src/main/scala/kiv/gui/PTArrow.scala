/*
 * A mutable arrow between two PTNode values. artyp 1 makes indhyparrowp true and artyp 2 makes
 * plemarrowp true.
 */
package kiv.gui

import kiv.util.KivType

case class PTArrow(var targetpath: List[Int], var source: PTNode, var target: PTNode, var artyp: Int, var color: Int) extends KivType
 {def indhyparrowp = artyp == 1
  def plemarrowp = artyp == 2
}
