package kiv.module

import kiv.spec.Spec
import kiv.util.KivType

/**
 * A module of the development graph: it implements its export specification over its import
 * specification. implemspec holds the implementation (the import specification with the
 * procedure declarations of the module); modulespec is the specification that the proofs of the
 * module work in (its signature gives the variables of the module's goals).
 */
case class Module(exportspec : Spec, importspec : Spec, implemspec : Spec, modulespec : Spec) extends KivType {
  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv): kiv.printer.Prepobj = pe.prep_module(container, pos, this)
}
