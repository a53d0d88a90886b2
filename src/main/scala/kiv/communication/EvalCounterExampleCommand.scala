/*
 * Command passing a list of expression lists and a Nodeinfo list, unchanged and in order, to
 * EvalCounterExample.
 */
package kiv.communication

import kiv.expr.Expr
import kiv.proofreuse.Nodeinfo

case class EvalCounterExampleCommand(backtraceconditionlist: List[List[Expr]], backtracenodeinfolist: List[Nodeinfo])
  extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.EvalCounterExample(backtraceconditionlist, backtracenodeinfolist)
}
