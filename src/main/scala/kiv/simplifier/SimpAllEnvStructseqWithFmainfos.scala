/*
 * Declares SimpAllEnvStructseqWithFmainfos, an empty trait with no members or behaviour.
 */
package kiv.simplifier

trait SimpAllEnvStructseqWithFmainfos
