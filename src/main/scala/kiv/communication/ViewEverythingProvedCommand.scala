/*
 * Parameterless command whose apply returns the interface that viewEverythingProved yields.
 */
package kiv.communication

case class ViewEverythingProvedCommand() extends Command with CosiCommand {
    def apply(kiv: KIVInterface): KIVInterface = kiv.viewEverythingProved
  }
