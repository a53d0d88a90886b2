package kiv.prog

object Legalp {
  /**
   * Shared mutable slot. Failing checks overwrite it, and no success ever clears it.
   */
  var reason: String = ""
}

//end Legalp
