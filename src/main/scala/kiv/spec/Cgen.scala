package kiv.spec

import kiv.util.KivType

/** A named generation clause of a specification, with its comment. */
case class Cgen(genname: String, gen: Gen, gencomment: String) extends KivType
