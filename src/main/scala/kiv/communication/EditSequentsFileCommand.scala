/*
 * A command, also tagged SubproofCommand, that passes its optional unit name unchanged to
 * KIVInterface's EditSequentsFile, None included.
 */
package kiv.communication

import kiv.project.Unitname

case class EditSequentsFileCommand(unitname : Option[Unitname])                                     extends Command with CosiCommand with SubproofCommand
                                                                                                    { def apply(kiv : KIVInterface) = kiv.EditSequentsFile(unitname)}
