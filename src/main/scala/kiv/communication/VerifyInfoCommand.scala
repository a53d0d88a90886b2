/*
 * Holds the same data as BacktraceCommand but is also a SubproofCommand and applies the
 * interface's VerifyInfo instead of Backtrace.
 */
package kiv.communication

import kiv.expr.Expr
import kiv.proofreuse.Nodeinfo

case class VerifyInfoCommand(backtraceconditionlist: List[List[Expr]], backtracenodeinfolist: List[Nodeinfo]) extends Command with CosiCommand with SubproofCommand {
  def apply(kiv : KIVInterface) = kiv.VerifyInfo(backtraceconditionlist, backtracenodeinfolist)
}
