package kiv.prog

/**
 * Mixed into Prog; no file names a member of it yet.
 */
trait extractAnnotationsProg { self: Prog => }
