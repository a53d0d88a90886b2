package kiv.simplifier

import kiv.prog.Prog

/**
 * Programs are simplified as parts of the formulas that hold them (SimpExpEnv), so this trait
 * declares no members and mixing it in adds nothing.
 */
trait SimplifyAuxProg { this: Prog => }
