package kiv.communication

/**
  * Representation of ShowTheoremPopup command of CoSi.
  */
case class ShowTheoremPopupCommand(lemname: String) extends Command with CosiCommand with SubproofCommand {
  /**
   * Unlike ShowNewTheoremPopupCommand, this is also a SubproofCommand; lemname passes through
   * unchanged.
   */
  def apply(kiv : KIVInterface): KIVInterface = kiv.ShowTheoremPopup(lemname)
}
