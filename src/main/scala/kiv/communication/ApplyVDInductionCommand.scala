/*
 * Holds an id, and apply forwards it unchanged to kiv.ApplyVDInduction and returns that call's
 * result.
 */
package kiv.communication

case class ApplyVDInductionCommand(id: Int) extends Command with CosiCommand { def apply(kiv: KIVInterface) = kiv.ApplyVDInduction(id) }
