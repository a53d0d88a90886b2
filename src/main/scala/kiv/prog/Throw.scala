package kiv.prog

import kiv.expr._
import kiv.signature._

/**
 * Holds no data itself; it only rebuilds Throw0 from stored fields.
 */
object Throw {
  // loader for a stored throw: one field, the exception op; the type is always unit
  def convertLoad(): (Int, Array[Any] => Any) = {
    (1, { vars => Throw0(vars(0).asInstanceOf[Op], GlobalSig.unit_type) })
  }
}
