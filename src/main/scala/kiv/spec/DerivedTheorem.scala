package kiv.spec

import kiv.util.KivType

/** A theorem that a specification derives from its parts (e.g. a data ASM from its contracts). */
case class DerivedTheorem(theorem: Theorem) extends KivType
