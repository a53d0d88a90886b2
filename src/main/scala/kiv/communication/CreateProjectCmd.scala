/*
 * A parameterless toplevel command whose application just calls CreateProject on the toplevel
 * interface.
 */
package kiv.communication

case class CreateProjectCmd() extends Command with ToplevelCommand {
      def apply(kiv : KIVToplevelInterface) = kiv.CreateProject
    }
