package kiv.prog

/**
 * Mixed into Apl; no file names a member of it yet.
 */
trait ReadVarsApl { self: Apl => }
