/*
 * Singleton marking type with no members of its own.
 */
package kiv.communication

case object TemporaryMark extends MarkingType
