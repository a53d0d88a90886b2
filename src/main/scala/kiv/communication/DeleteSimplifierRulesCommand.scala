package kiv.communication

/**
  * Represents the self-named command.
  *
  * @param names The simplifier rule names
  */
case class DeleteSimplifierRulesCommand(names: Option[List[String]])
    extends Command
    with CosiCommand {
  /**
   * Builds the command without rule names; the interface receives None.
   */
  def this() = this(None)

  def apply(kiv: KIVInterface) = kiv.DeleteSimplifierRules(names)
}
