/*
 * Passes its integer id unchanged to the interface's TreeContinue call.
 */
package kiv.communication

case class TreeContinueCommand(id : Int) extends Command with CosiCommand {
    def apply(kiv : KIVInterface) = kiv.TreeContinue(id)
}
