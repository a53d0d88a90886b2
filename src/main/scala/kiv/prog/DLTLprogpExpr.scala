package kiv.prog

import kiv.expr._
import kiv.printer.Prettyprint._
import kiv.util.Basicfuns._
import kiv.util.Typeerror

// add DLexprp semantics to dl part of programs
trait DLTLprogpExpr {
  this: Expr =>

  /**
   * For expressions the DL, TL and sequential checks all reduce to DLexprp.
   */
  def DLp : Boolean = DLexprp

  /** Determine whether p is a valid temporal logic program, i.e. whether it may
    * occur in a next, previous, weak next, or weak previous formula.
    * @return True if expression e is a valid TL program, otherwise False
    */
   def TLp : Boolean = DLexprp

 // checking for sequential dl programs
   def seqprogp : Boolean = DLexprp

  // check whether it is allowed as dl formula expression:
  //    only fmas of dl expanded with the extra boxes are allowed,
  //    formulas with some DL prog in them are allowed as dl formulas
  //note modalops may be found in polynomials  [a]f = c * [a]g

   def DLexprp : Boolean =
   {
    // Modal formulas need both a DL body and a DL program. Applications need every argument to be
    // DL-valid, and quantifier and lambda bodies are checked recursively.
    instopp  ||
    xovp  ||
    (app && apexprs.forall(_.DLexprp)) ||
    ((allp || exp) && fma.DLexprp) ||
    (lambdap && lambdaexpr.DLexprp) ||
    ((boxp || diap || sdiap) && fma.DLexprp && prog.DLp)
   }

 /** Determine whether an access form can occur in a dl or tl formula, specifically
     * in a box, diamond or temporal modality.
     * @return True if au is allowed as an access formula in a DL wp., otherwise False */
   def DLaccessformp : Boolean =
   {
    // Callers must pass an access form; top_fctvar fails on any other, giving the Typeerror.
    val au = this
    orl(! au.top_fctvar.flexiblep,
    throw Typeerror(List("Unknown access form in " + xpp(au) + " in DLp")))
   }
}
