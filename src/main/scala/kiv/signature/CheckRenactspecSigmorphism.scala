package kiv.signature

/**
 * Mixin of Sigmorphism for the checks of renamed specifications. The files call no member of it.
 */
trait CheckRenactspecSigmorphism { this : Sigmorphism =>
}
