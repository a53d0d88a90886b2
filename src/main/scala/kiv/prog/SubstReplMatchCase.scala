package kiv.prog

/**
 * Mixed into MatchCase; no file names a member of it yet (programs are substituted through InstProg).
 */
trait SubstReplMatchCase { self: MatchCase => }
