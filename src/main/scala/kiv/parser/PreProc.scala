/*
 * Pairs a parsed procedure with the single source location it was read from.
 */
package kiv.parser

import kiv.prog.Proc
import kiv.util.KivType

case class PreProc(val proc : Proc, val _loc:Location, toplevel : Boolean) extends KivType with SourceLocation
{
 override def locations: List[Location] = List(_loc)
}
