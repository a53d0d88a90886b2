package kiv.signature

/**
 * Mixin of Sigmorphism for the checks of instantiated specifications. The files call no member of it.
 */
trait CheckInstspecSigmorphism { this : Sigmorphism =>
}
