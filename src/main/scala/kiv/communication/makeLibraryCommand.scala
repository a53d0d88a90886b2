/*
 * A stateless command whose apply returns the interface's makeLibrary result unchanged.
 */
package kiv.communication


case class makeLibraryCommand() extends Command with CosiCommand {
   def apply(kiv: KIVInterface): KIVInterface = kiv.makeLibrary
}
