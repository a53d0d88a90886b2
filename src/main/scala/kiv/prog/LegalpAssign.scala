/*
 * Checks an assignment through its assigned term; Rasg always passes.
 */
package kiv.prog

trait LegalpAssign {
  self: Assign =>
  def leglp: Boolean = this match {
    case Asg(x, t)        => t.leglp
    case Rasg(x)          => true
    case Casg(x, t)       => t.leglp
  }
}

//end LegalpAssign
