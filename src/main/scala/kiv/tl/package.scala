package kiv

package object tl {
  /** The object that the propositional subderivation strategies work on. */
  type Downstate = kiv.tl.Tlseq
}
