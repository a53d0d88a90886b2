package kiv.prog

/**
 * Mixed into ExceptionHandler; no file names a member of it yet (programs are substituted through InstProg).
 */
trait SubstReplExceptionHandler { self: ExceptionHandler => }
