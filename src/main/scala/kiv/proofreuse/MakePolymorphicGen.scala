/*
 * Converts a generator clause to polymorphic form by mapping its sorts, constants and functions
 * and keeping freep.
 */
package kiv.proofreuse

import kiv.spec._
import kiv.expr._

trait MakePolymorphicGen { this: Gen =>
  def make_polymorphic: Gen = {
    def make_polymorphic_op(op: NumOp):Option[NumOp] = {
      val iop = op.toInstOp
      val polyiop = iop.make_polymorphic
      // Ops for which polyiop.instopp is false give None, and the flatMaps below drop them.
      if(polyiop.instopp) Some(polyiop.rawop) else None
    }
    Gen(gensortlist map (_.make_polymorphic),
      genconstlist flatMap make_polymorphic_op,
      (genfctlist flatMap make_polymorphic_op) map (_.asInstanceOf[Op]), freep)
  }
}
