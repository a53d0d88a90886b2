/*
 * Parses text into a list of exception specifications with no warning, and prints such a list back
 * as comma-separated entries.
 */
package kiv.communication

import kiv.expr.{DefaultExceptionSpecification, OpExceptionSpecification, ExceptionSpecification, Xov}
import kiv.parser.Parse.parse_exception_specification
import kiv.printer.Prettyprint.xpp
import kiv.signature.Currentsig

class ExceptionSpecificationValidator(val defvars: List[Xov], val csig: Currentsig) extends SimpleInputValidator[List[ExceptionSpecification]] {
 override def validate(str : String) : (List[ExceptionSpecification], String) =
   (parse_exception_specification(str, defvars, csig), "")
 override def stringify(exceptions: List[ExceptionSpecification]) : String = {
   // An operation entry prints as op : formula and the default entry as default : formula, e.g.
   // default : true.
   val sl = for(e <- exceptions) yield e match {
     case OpExceptionSpecification(op, fma) => xpp(op) + " : " + xpp(fma)
     case DefaultExceptionSpecification(fma) => "default : " + xpp(fma)
   }
   sl.mkString(", ")
 }
}
