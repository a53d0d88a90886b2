/*
 * Wraps per-node backtrace condition lists and node infos as a command whose application calls the
 * interface's Backtrace.
 */
package kiv.communication

import kiv.expr.Expr
import kiv.proofreuse.Nodeinfo

case class BacktraceCommand(backtraceconditionlist: List[List[Expr]], backtracenodeinfolist: List[Nodeinfo]) extends Command with CosiCommand {
  def apply(kiv : KIVInterface) = kiv.Backtrace(backtraceconditionlist, backtracenodeinfolist)
}
