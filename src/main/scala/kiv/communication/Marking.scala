package kiv.communication

/** How a marked part of a printed sequent is shown. */
trait MarkingType

/** A marked range of a printed sequent: length characters from startIndex. */
case class Marking(startIndex: Int, length: Int, typ: MarkingType)
