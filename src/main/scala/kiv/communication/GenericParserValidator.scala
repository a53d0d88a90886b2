/*
 * Parses text with parse_any and keeps the result only if it is an instance of T, otherwise a
 * Parsererror is thrown. The ClassTag lets the pattern test on T work despite erasure.
 */
package kiv.communication

import scala.reflect.ClassTag

import kiv.expr.Xov
import kiv.parser.Parse.parse_any
import kiv.printer.Prettyprint.xpp
import kiv.signature.Currentsig
import kiv.util.Parsererror

class GenericParserValidator[T : ClassTag](val defvars: List[Xov], val csig: Currentsig) extends SimpleInputValidator[T] {
 override def validate(str : String) : (T, String) = {
   val parseres = parse_any(str, defvars, csig)
   parseres match {
     case t: T => (t, "")
     case _ =>
       throw new Parsererror("Error: parsing did not give expected type"::Nil)
   }
  }

 override def stringify(t: T) : String = xpp(t)
}
