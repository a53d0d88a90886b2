package kiv.communication

/**
 * Singleton marking, so matching and equality work by identity.
 */
case object BoldMarked extends MarkingType      // currently selected
