/*
 * Builds Structuredmessage values tagged "success", "error" or "warning". Only mkerrorsmsand
 * attaches extra message strings; every other helper passes Nil.
 */
package kiv.util

object Structuredmessage {
  def mksuccesssms(str: String): Structuredmessage = Structuredmessage("success", str, Nil)

  def mkerrorsms(str: String): Structuredmessage = Structuredmessage("error", str, Nil)

  def mkerrorsmsand(str: String, x_strs: List[String]): Structuredmessage = Structuredmessage("error", str, x_strs)

  def mkwarningsms(str: String): Structuredmessage = Structuredmessage("warning", str, Nil)
}

case class Structuredmessage(smstype: String, smsmainmessage: String, smsextramessages: List[String]) extends KivType
