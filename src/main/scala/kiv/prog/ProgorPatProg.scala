package kiv.prog

/**
 * Declares no members of its own beyond those of KivType.
 */
trait ProgorPatProg extends KivType
