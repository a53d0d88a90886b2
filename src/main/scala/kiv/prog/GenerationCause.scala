/*
 * Reasons an operation was generated; ghost-code removal keeps its source procedure.
 */
package kiv.prog

import kiv.spec.ApplyMorphismGenerationCause

sealed abstract class GenerationCause extends ApplyMorphismGenerationCause {

}

case class GhostcodeRemoval(sourceProc: Proc) extends GenerationCause
