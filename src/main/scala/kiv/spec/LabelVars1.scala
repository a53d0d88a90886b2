package kiv.spec

import kiv.expr.Xov
import kiv.prog.Proc
import kiv.util.KivType

/**
 * A label of specification specname (in procedure optproc, if any) with the variables in scope
 * there.
 */
case class LabelVars1(specname: String, optproc: Option[Proc], label: String, xovlist: List[Xov]) extends KivType
