package kiv.communication

// Enter state specification of proved nodes.
case class EnterProvedStateSpecificationCommand() extends Command with CosiCommand {
      /**
       * Parameterless case class: all instances are equal and carry no state.
       */
      def apply(kiv : KIVInterface) = kiv.EnterProvedStateSpecification
    }
