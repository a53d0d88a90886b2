package kiv.communication

import kiv.kivstate.Booloption

/* COMMANDS */

/**
  * Represents the self-named command.
  *
  * @param options Options to be set
  */
case class OptionsCommand(options: List[Booloption]) extends Command with CosiCommand with SubproofCommand {
  /**
   * Hands the whole options list to the interface in one call; an empty list is passed on
   * unchanged.
   */
  def apply(kiv: KIVInterface) = kiv.setOptions(options)
}
