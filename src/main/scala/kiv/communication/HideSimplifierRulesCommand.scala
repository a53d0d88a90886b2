/*
 * A parameterless command object; applying it just calls HideSimplifierRules on the given
 * interface.
 */
package kiv.communication

// Hide simplifier rules.
case class HideSimplifierRulesCommand() extends Command with CosiCommand {
      def apply(kiv : KIVInterface) = kiv.HideSimplifierRules
    }
