package kiv.heuristic

import kiv.util.KivType

/**
 * How a heuristic looks for instances: interactively (more candidates are offered) or only to close
 * the goal.
 */
sealed abstract class Heutype extends KivType

case object Heuinteractivetype extends Heutype

case object Heuclosingtype extends Heutype
