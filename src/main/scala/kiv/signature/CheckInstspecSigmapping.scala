package kiv.signature

/**
 * Mixin of Sigmapping for the checks of instantiated specifications. The files call no member of it.
 */
trait CheckInstspecSigmapping { this : Sigmapping =>
}
