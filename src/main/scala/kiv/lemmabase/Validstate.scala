package kiv.lemmabase

import kiv.util.{KivType, Typeerror}

/**
 * Why the proof of a lemma is no longer valid. A lemma whose validity list is empty is strongly
 * valid; one whose list holds only forced invalidations is still weakly valid.
 */
sealed abstract class Validstate extends KivType {
  /** the proof uses lemmas that were changed since */
  def usedchangedp : Boolean = false
  /** the simplifier rules changed since the proof */
  def simpchangedp : Boolean = false
  /** the user invalidated the proof on purpose */
  def forcedinvalidp : Boolean = false
  def theusedchanged : List[String] = throw Typeerror(List(simpleClassName + ".theusedchanged undefined"))
}

/** The changed lemmas that the proof uses. */
case class Usedchanged(override val theusedchanged : List[String]) extends Validstate {
  override def usedchangedp = true
}

/** The labels of the assertions that changed since the proof. */
case class AssertionsChanged(labels : List[String]) extends Validstate

case object Simpchanged extends Validstate {
  override def simpchangedp = true
}

/** The goal of the lemma differs from the conclusion of its proof. */
case object Seqchanged extends Validstate

/** The goal of the lemma is no longer over the signature of its unit. */
case object Siginvalid extends Validstate

/** The proof is no longer over the signature of its unit. */
case object Proofsiginvalid extends Validstate

case object ForcedInvalid extends Validstate {
  override def forcedinvalidp = true
}
