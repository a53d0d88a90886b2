/*
 * Declares the abstract tl_safep_prg_h check on PExpr, which returns an optional declaration list;
 * the PAp version has no result.
 */
package kiv.tl

import kiv.expr.{PAp, PExpr, Xov}
import kiv.prog.Anydeclaration
import kiv.util._

trait SafePAp {
  this: PAp =>
    def tl_safep_prg_h(vlvars : List[Xov], decls: List[Anydeclaration],infnondetallowedp : Boolean): Option[List[Anydeclaration]] =
        // Any call on a PAp fails here with Typeerror rather than returning None.
        throw Typeerror("PAp not supported by function safe")
}
trait SafePExpr {
  this: PExpr =>
    def tl_safep_prg_h(vlvars : List[Xov], decls: List[Anydeclaration],infnondetallowedp : Boolean):Option[List[Anydeclaration]]
}
