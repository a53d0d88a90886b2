/*
 * Holds an id, and apply forwards it to kiv.SavePruneViewTree and returns that call's result.
 */
package kiv.communication

case class SavePruneViewTreeCommand(id: Int) extends Command with CosiCommand { def apply(kiv: KIVInterface) = kiv.SavePruneViewTree(id) }
