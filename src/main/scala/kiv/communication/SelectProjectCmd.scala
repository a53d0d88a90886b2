/*
 * A parameterless toplevel command whose application delegates to SelectProject on the toplevel
 * interface.
 */
package kiv.communication

case class SelectProjectCmd() extends Command with ToplevelCommand {
      def apply(kiv : KIVToplevelInterface) = kiv.SelectProject
    }
