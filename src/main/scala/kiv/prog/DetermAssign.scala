/*
 * Classifies an assignment as deterministic: only plain Asg qualifies.
 */
package kiv.prog

trait DetermAssign { this: Assign =>
  def determp : Boolean = this match {
    case Asg(_,_) => true
    case _ : Rasg => false
    case Casg(_, _) => false
  }
}
