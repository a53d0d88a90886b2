/*
 * Compiles an exception-handler pattern, choosing by whether the object is an operation handler
 * (ophandlerp) or a default handler.
 */
package kiv.mvmatch

import kiv.prog.{ExceptionHandler, OpHandler}
import kiv.util.Basicfuns._

trait CompPatMatchingPatExceptionHandler {this:PatExceptionHandler =>

  def comp_patmatch : (ExceptionHandler, Mv.MVMatch) => Mv.MVMatch = {
    this match {
      case PatOpHandler(op, p) =>
        val cmatchmv_o = op.comp_patmatch
        val cmatchmv_p = p.comp_patmatch
        (cobj, matcher) =>
          // The cast is guarded by ophandlerp. The handler's program is matched first, and its
          // operation is then matched against the result.
          if (cobj.ophandlerp) cmatchmv_o(cobj.asInstanceOf[OpHandler].op,cmatchmv_p(cobj.prog,matcher))
          else fail
      case PatDefaultHandler(p) =>
        val cmatchmv_p = p.comp_patmatch
        (cobj, matcher) =>
          // A default-handler pattern rejects operation handlers, so the two cases never match the
          // same object.
          if (!cobj.ophandlerp) cmatchmv_p(cobj.prog, matcher)
          else fail
    }
  }
}
