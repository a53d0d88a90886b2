/*
 * Parameterless command whose apply returns the interface that specificationAdd yields.
 */
package kiv.communication

case class SpecificationAddCommand() extends Command with CosiCommand {
     def apply(kiv: KIVInterface): KIVInterface = kiv.specificationAdd
  }
