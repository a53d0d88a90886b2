/*
 * Supports term substitution with a helper that substitutes inside the formulas of exception
 * specifications, and with two dynamic flags: one permits substitution inside programs, the other
 * records that a program was actually changed.
 */
package kiv.expr

import kiv.util._

/******************************************/
/*********** auxiliary functions **********/
/******************************************/

object SubstTerm{
  def subst_trm_exceptions(exceptions: List[ExceptionSpecification], cterm: Expr, sterm: Expr): List[ExceptionSpecification] = {
    exceptions.map(_ match {
      case OpExceptionSpecification(op, fma) =>
        OpExceptionSpecification(op, fma.subst_trm(cterm, sterm))
      case DefaultExceptionSpecification(fma) =>
        DefaultExceptionSpecification(fma.subst_trm(cterm, sterm))
    })
  }

  /* set when a substitution has changed a program */
  private val subst_term_in_prog = new KIVDynamicVariable(false)
  private val allow_subst_term_in_prog = new KIVDynamicVariable(true)

  /**
   * Also resets the changed flag, so call this before each substitution and read
   * getSubstTermInProg after it.
   */
  def allowSubstTermInProg(x: Boolean) = {
    allow_subst_term_in_prog.value = x
    subst_term_in_prog.value = false
  }

  def getSubstTermInProg = subst_term_in_prog.value

  def setSubstTermInProg = subst_term_in_prog.value = true

  def SubstTermInProgAllowed = allow_subst_term_in_prog.value
}
