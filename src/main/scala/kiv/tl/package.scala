package kiv

package object tl {
  /** The object that the propositional subderivation strategies work on. */
  type Downstate = kiv.tl.Tlseq

  /** One option of a rule: its name and the thunk that builds the resulting state. */
  type TlChild[A] = (String, () => Tlstate[A])
}
