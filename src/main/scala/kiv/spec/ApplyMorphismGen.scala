/*
 * Maps a morphism over an inductive clause of sorts, constants and functions. Every mapped sort
 * must still be a polysort, or an error is reported through print_error_anyfail.
 * apply_extmorphism_gen uses extended renamings, which let one constant or function expand into
 * several; FlatMap joins the results.
 */
package kiv.spec

import kiv.expr.{NumOp, Op}
import kiv.printer.Prettyprint.xformat
import kiv.util.Primitive.FlatMap
import kiv.util.Basicfuns.print_error_anyfail

trait ApplyMorphismGen {
  self: Gen =>
  def ap_morphism(morphism: Morphism): Gen = {
    val rensos = self.gensortlist.map(_.ap_morphism(morphism))
    if (!rensos.forall(_.polysortp))
      print_error_anyfail(xformat("Illegal application of morphism~%~A~% on inductive clause~%~A",
        morphism, self))
    val mcos = self.genconstlist.map(_.ap_morphism_numop(morphism))
    // freep is copied unchanged.
    Gen(rensos,
      self.genconstlist.map(_.ap_morphism_numop(morphism)),
      self.genfctlist.map(_.ap_morphism_op(morphism)), self.freep)
  }

  def apply_morphism(mo: Morphism): Gen = ap_morphism(mo)

  def apply_extmorphism_gen(morphism: Morphism): Gen = {
    val rensos = self.gensortlist.map(_.ap_morphism(morphism))
    if (!rensos.forall(_.polysortp))
      print_error_anyfail(xformat("Illegal application of morphism~%~A~% on inductive clause~%~A",
        morphism, self))
    else
      Gen(rensos,
        FlatMap((co:NumOp) => co.apply_extmorphism_numop(morphism), self.genconstlist),
        FlatMap((fc:Op) => fc.apply_extmorphism_op(morphism), self.genfctlist), self.freep)
  }
}
