/*
 * A stateless command whose apply returns the interface's unmakeLibrary result unchanged.
 */
package kiv.communication


case class unmakeLibraryCommand() extends Command with CosiCommand {
   def apply(kiv: KIVInterface): KIVInterface = kiv.unmakeLibrary
}
