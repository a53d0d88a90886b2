package kiv.communication

// rule would fail / be applicable
case object RuleMark extends MarkingType
