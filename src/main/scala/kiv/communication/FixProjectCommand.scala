/*
 * A parameterless command whose application only delegates to FixProject on the supplied
 * interface.
 */
package kiv.communication

// Projekt fixieren.
case class FixProjectCommand() extends Command with CosiCommand {
      override def apply(kiv : KIVInterface) = kiv.FixProject
    }
