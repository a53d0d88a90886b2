/*
 * Holds a procedure declaration as procedure, formal parameter list and body, and hands its
 * printing to the printer environment; the mixed-in traits supply its other operations.
 */
package kiv.prog

import kiv.expr.{AllvarsProcdecl, PExpr, RemnumexprProcdecl, VarsProcdecl}
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.CurrentsigProcdecl
import kiv.spec.{ApplyMappingProcdecl, ApplyMorphismProcdecl, MorphismFctProcdecl}
import kiv.util.KivType

/**
 * The declaration of procedure proc with formal parameters fpl and body prog.
 */
case class Procdecl(proc : Proc, fpl : Fpl, prog : PExpr) extends KivType with AllvarsProcdecl with ApplyMappingProcdecl
with ApplyMorphismProcdecl with CalledprocsProcdecl with CurrentsigProcdecl with MorphismFctProcdecl with RemnumexprProcdecl
with VarsProcdecl with rmghostProcdecl {
  /**
   * A declaration is named by the symbol of its procedure.
   */
  def procsym : Symbol = proc.procsym
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_procdecl(container, pos, this)
}
