/*
 * A stateless command whose apply returns the interface's InvalidateSomeProofs result unchanged.
 */
package kiv.communication


case class InvalidateSomeProofsCommand() extends Command with CosiCommand {
   def apply(kiv: KIVInterface): KIVInterface = kiv.InvalidateSomeProofs
}
