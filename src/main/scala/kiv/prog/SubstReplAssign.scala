package kiv.prog

/**
 * Mixed into Assign; no file names a member of it yet (programs are substituted through InstProg).
 */
trait SubstReplAssign { self: Assign => }
