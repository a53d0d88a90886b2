/*
 * Immutable record of four strings, compared by value as a case class.
 */
package kiv.communication

case class SigData(name : String, spec : String, kind : String, typ : String)
