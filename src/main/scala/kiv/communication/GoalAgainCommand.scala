package kiv.communication

// Springe zur Stelle im Beweis zurueck, die dem angeklickten goal entspricht
case class GoalAgainCommand() extends Command with CosiCommand with SubproofCommand {
      /**
       * Carries no goal itself; applying it only calls GoalAgain on the interface.
       */
      def apply(kiv : KIVInterface) = kiv.GoalAgain
    }
