package kiv.prog

import kiv.printer.Prettyprint._
import kiv.util.Typeerror

trait DLTLprogpAssign {
  this: Assign =>
 /** Determine whether au is allowed as assignments in  a DL formula.
     * @return True if au is allowed as an access formula in a DL wp., otherwise False */

  def DLp : Boolean =
    this match {
   case Asg(v,t) => !v.flexiblep && t.DLp
   // For Rasg only the target variable is checked.
   case r: Rasg => !r.vari.flexiblep
   case Casg(v,t) => !v.flexiblep && t.DLexprp
  }


  /** Determine whether au is a valid assignment in a temporal formula.
   * For updates it is required that the variable is a dynamic variable.
   * @return True if the assignment is allowed in tl formulas, otherwise False */
  def TLp : Boolean =
    this match {
      case Asg(v,t) =>
        // A non-dynamic target raises a Typeerror instead of returning false, while Rasg just
        // returns false.
        if(!v.dynxovp)
          throw Typeerror(List(lformat("variable '~A' is not a dynamic variable in assignment '~A'!", v, this)))
        t.TLp
      case _: Rasg => vari.dynxovp
      case Casg(v,t) =>
        if(!v.dynxovp)
          throw Typeerror(List(lformat("variable '~A' is not a dynamic variable in assignment '~A'!", v, this)))
       t.toExpr.DLexprp
    }

}
