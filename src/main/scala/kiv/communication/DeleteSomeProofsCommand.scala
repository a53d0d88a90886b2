/*
 * A stateless command whose apply returns the interface's DeleteSomeProofs result unchanged.
 */
package kiv.communication


case class DeleteSomeProofsCommand() extends Command with CosiCommand {
   def apply(kiv: KIVInterface): KIVInterface = kiv.DeleteSomeProofs
}
