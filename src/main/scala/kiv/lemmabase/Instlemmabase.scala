package kiv.lemmabase

import kiv.expr.Type
import kiv.signature.Signature
import kiv.spec.{Datasortdef, SpecFctInstlemmabaseList}
import kiv.util.KivType

/**
 * The theorem base of one instance of a specification that the current unit uses, with what the
 * heuristics and the export to SMT solvers need of that instance: its top signatures, the
 * signatures of its axioms, its recursive definitions, its data sort definitions and its
 * extensionality axioms (sort and axiom name), the last two where the instance has them.
 */
case class Instlemmabase(instlbname : String,
                         instlbbase : Lemmabase,
                         instlbtopsigs : List[Signature],
                         instlbaxsigs : List[Signature],
                         instlbrecdefs : List[RecDef],
                         instlbdatasortdefsbag : Option[List[Datasortdef]],
                         instlbextaxiomsbag : Option[List[(Type, Option[String])]]) extends KivType {

  /** f gets the base, the name of the specification and the name of this instance. */
  def applyBase(f : (Lemmabase, String, String) => Lemmabase, specname : String) : Instlemmabase =
    copy(instlbbase = f(instlbbase, specname, instlbname))

  def extract[A](f : (Lemmainfo0, String, String) => A, specname : String) : List[A] =
    instlbbase.extract(f, specname, instlbname)
}

object InstlemmabaseList {
  implicit def toInstlemmabaseList(instlemmabaselist : List[Instlemmabase]) : InstlemmabaseList =
    new InstlemmabaseList(instlemmabaselist)
}

/** The instance bases of one specification. */
class InstlemmabaseList(val instlemmabaselist : List[Instlemmabase]) extends SpecFctInstlemmabaseList {

  def extract[A](f : (Lemmainfo0, String, String) => A, specname : String) : List[A] =
    instlemmabaselist.flatMap(_.extract(f, specname))
}
