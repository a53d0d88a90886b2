package kiv.communication

// external modification
case object ChangedMark extends MarkingType
