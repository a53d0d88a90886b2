package kiv.spec

import kiv.util.KivType

/** A renaming of sorts, operations, procedures and variables: the morphism of a renamed specification. */
case class Morphism(symrenlist : List[Symren]) extends KivType with MorphismConstrsMorphism
