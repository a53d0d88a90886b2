/*
 * A closed set of node kinds, each of which can carry an optional symbol string.
 */
package kiv.communication

/**
 * Sealed, so every subtype is declared here; sym is None unless a subtype passes one.
 */
sealed abstract class DevGraphNodeType(val sym: Option[String] = None)
case object DataASMNode                 extends DevGraphNodeType(sym = Some("\u26af"))
case object DataASMRefinementNode       extends DevGraphNodeType(sym = Some("\u2291"))
case object DataASMReductionNode        extends DevGraphNodeType(sym = Some("\u21b6\u21b7"))
