package kiv.heuristic

import kiv.expr.Op
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Treeinfo, Treepath}
import kiv.proofreuse.Replayinfo
import kiv.spec.Gen
import kiv.util.{KivType, Typeerror}

/**
 * A heuristic info of the whole proof, stored in the Systeminfo by name. Each accessor throws
 * Typeerror unless the kind that holds it overrides it.
 */
abstract class Heuinfo extends KivType {
  /** The info after a rule step (tree and infos of the step) at the goal with path oldpath; by default unchanged. */
  def update_global_heuinfo(treeinfo_rulestep: Treeinfo, oldpath: Treepath): Heuinfo = this

  def replayquotient: Int = throw Typeerror(List(simpleClassName + ".replayquotient undefined"))
  def replaydone: List[String] = throw Typeerror(List(simpleClassName + ".replaydone undefined"))
  def replayoldheuristics: List[(String, Devinfo => Devinfo, (Seq, Goalinfo, Devinfo) => Devinfo)] =
    throw Typeerror(List(simpleClassName + ".replayoldheuristics undefined"))
  def replayinfos: List[Replayinfo] = throw Typeerror(List(simpleClassName + ".replayinfos undefined"))
  def setReplayinfos(infos: List[Replayinfo]): Heuinfo = throw Typeerror(List(simpleClassName + ".setReplayinfos undefined"))
}

/**
 * The info of the constructor cut heuristic: the specifications' operations by hierarchy level,
 * the free generators and the non-free generators (with their data).
 */
case class Cntexheuinfo(specopshierarchy: List[List[Op]], free_gens: List[Gen], notfree_gens: List[(Gen, List[Op])]) extends Heuinfo
