/*
 * Empty marker trait: it declares no members, so extenders inherit nothing.
 */
package kiv.proof

trait SeqOrPatSeq
