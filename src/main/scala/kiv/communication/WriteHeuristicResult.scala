/*
 * The no-argument constructor yields canceled with no names, and the list constructor yields not
 * canceled.
 */
package kiv.communication

case class WriteHeuristicResult(canceled: Boolean, names: List[String]) extends Command with WaitableCommand
{
  def this() = this(true, List())

  def this(names: List[String]) = this(false, names)
}
