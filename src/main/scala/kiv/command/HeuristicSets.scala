package kiv.command

/** Names of sets of heuristics, as the strategy window shows the current set. */
object HeuristicSets {

  /** The name shown for the heuristics of these names: none, or their names in order. */
  def heuristic_set_name(heunames: List[String]): String =
    if (heunames.isEmpty) "no heuristics" else heunames.mkString(", ")
}
