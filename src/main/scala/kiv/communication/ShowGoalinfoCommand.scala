package kiv.communication

// Zeige Info ueber das gewaelte Goal
case class ShowGoalinfoCommand() extends Command with CosiCommand with SubproofCommand {
      /**
       * Marked as a subproof command as well as a Cosi command.
       */
      def apply(kiv : KIVInterface) = kiv.ShowGoalinfo
    }
