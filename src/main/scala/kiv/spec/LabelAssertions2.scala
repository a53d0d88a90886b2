/*
 * Bundles a specification name, a procedure, a label and its assertions into one KivType value.
 */
package kiv.spec

import kiv.prog.{Assertion, Proc}
import kiv.util.KivType

case class LabelAssertions2(specname: String, proc: Proc, label: String, assertions: List[Assertion]) extends KivType
