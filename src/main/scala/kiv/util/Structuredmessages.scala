/*
 * Groups several Structuredmessage values into one KivType value.
 */
package kiv.util

case class Structuredmessages(thestructuredmessages: List[Structuredmessage]) extends KivType
