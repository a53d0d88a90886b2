package kiv.communication

import kiv.project.Unitname

/**
 * Installs the specifications of the given units.
 */
case class InstallSpecificationsCommand(unitnames: List[Unitname] = Nil) extends Command with CosiCommand {
  /**
   * With the default Nil, an empty list is forwarded unchanged to InstallSpecifications.
   */
  override def apply(kiv: KIVInterface): KIVInterface = kiv.InstallSpecifications(unitnames)
}
