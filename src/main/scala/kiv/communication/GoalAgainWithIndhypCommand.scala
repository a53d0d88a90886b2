package kiv.communication

// Springe zum angeklickten goal zurueck und fuege die Verwendungen der IV mit ein
case class GoalAgainWithIndhypCommand() extends Command with CosiCommand with SubproofCommand {
      /**
       * Like GoalAgainCommand but calls GoalAgainWithIndhyp; also a subproof command.
       */
      def apply(kiv : KIVInterface) = kiv.GoalAgainWithIndhyp
    }
