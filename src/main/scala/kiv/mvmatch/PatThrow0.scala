package kiv.mvmatch

import kiv.expr.Type
import kiv.util.KivType

/* throw op (of type typ) */
case class PatThrow0(patop : PatOp, override val typ : Type) extends KivType with PatProg
