/*
 * A stateless command whose apply returns the interface's unlockProjectDir result unchanged.
 */
package kiv.communication


case class UnlockProjectDir() extends Command with CosiCommand {
   def apply(kiv: KIVInterface): KIVInterface = kiv.unlockProjectDir
}
