package kiv.fileio

import kiv.spec.Theorem
import kiv.util.Basicfuns.print_info

/** The checks of a theorem loaded from a file. */
trait LoadFctTheorem {
  this: Theorem =>

  /** The used-fors of the theorem split into the known keywords and the others. */
  def partition_usedfors: (List[String], List[String]) = theoremusedfors.partition(LoadFct.known_usedfors.contains(_))

  /** The theorem without its unknown used-fors; unless no_error is set, they are reported. */
  def adjust_loaded_lemma_input(no_error: Boolean): Theorem = {
    val (good, bad) = partition_usedfors
    if (bad.isEmpty) this
    else {
      if (!no_error)
        print_info("Unknown used-fors", "Theorem " + theoremname + " is used for unknown " + bad.mkString(", ") + "; they are dropped.")
      setTheoremusedfors(good)
    }
  }
}
