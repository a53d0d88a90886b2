package kiv.prog

import kiv.printer.Prettyprint._
import kiv.util.Typeerror

trait DLTLprogpVdecl {
  this: Vdecl =>

  /** Determine whether au is allowed as a variable declaration  in ADL.
     * @return True if au is allowed as an access formula in a DL wp., otherwise False */
 def seqprogp : Boolean =
    this match {
        // Variable flexibility is not checked here, and Rvardecl is always sequential.
        case vd: Vardecl => vd.term.seqprogp
        case _: Rvardecl => true
    }

  def DLp : Boolean =
    this match {
        case vd: Vardecl => !vd.vari.flexiblep && vd.term.DLp
        case rvd: Rvardecl => !rvd.vari.flexiblep
    }

  /** Determine whether au is a valid variable declaration in a temporal formula.
     * For updates  it is required that the variable is a dynamic variable.
     * @return True if the declaration is allowed in tl formulas, otherwise False */
    def TLp : Boolean =
      this match {
    case vd: Vardecl =>
      val v = vd.vari
      // A non-dynamic declared variable raises a Typeerror, so this never returns false for that
      // reason.
      if(!v.dynxovp)
        throw
              Typeerror(List(lformat("variable '~A' is not a dynamic variable in variable declaration '~A'!", v, this)))
      vd.term.TLp
    // Rvardecl either throws or returns true.
    case rvd: Rvardecl =>
     val v = rvd.vari
     if(!v.dynxovp)
        throw
              Typeerror(List(lformat("variable '~A' is not a dynamic variable in variable declaration '~A'!", v, this)))
      true
    }

}
