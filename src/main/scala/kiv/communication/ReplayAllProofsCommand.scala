/*
 * Carries two flags, and apply hands both to kiv.ReplayAllProofs in their declared order,
 * returning its result.
 */
package kiv.communication

case class ReplayAllProofsCommand(justinvalid: Boolean, replayprojectp: Boolean) extends Command with CosiCommand { def apply(kiv: KIVInterface) = kiv.ReplayAllProofs(justinvalid: Boolean, replayprojectp: Boolean) }
