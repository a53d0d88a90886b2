/*
 * Carries an optional name/Heuinfo pair and hands it unchanged to AddGlobalHeuinfo.
 */
package kiv.communication

import kiv.heuristic.Heuinfo

case class AddGlobalHeuinfoCommand(nameinfo: Option[(String, Heuinfo)]) extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.AddGlobalHeuinfo(nameinfo)
}
