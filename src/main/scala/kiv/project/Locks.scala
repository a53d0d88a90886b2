package kiv.project

object Locks {
  /**
   * A lemma that proofs of units in the proved state use, with the groups of units (each group
   * entered the proved state together) whose proofs use it.
   */
  type ProvedStateLock = (String, List[List[Unitname]])
}
