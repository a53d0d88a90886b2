package kiv.communication

/**
  * Representation of ShowNewTheoremPopup command of CoSi.
  */
case class ShowNewTheoremPopupCommand(lemname: String) extends Command with CosiCommand {
  /**
   * Yields the interface ShowNewTheoremPopup returns; this command is not a SubproofCommand.
   */
  def apply(kiv : KIVInterface): KIVInterface = kiv.ShowNewTheoremPopup(lemname)
}
