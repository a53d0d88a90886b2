package kiv.kivstate

import kiv.util.KivType

/**
 * The kind of lemma the current proof is for: a lemma of a specification (proved in predicate
 * logic) or a proof obligation of a module.
 */
sealed abstract class Prooftype extends KivType

case object Predlogiclemmapt extends Prooftype
case object Modulelemmapt extends Prooftype
