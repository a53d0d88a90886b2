package kiv.heuristic

// The replay heuristic's infos. Their users (kiv.proofreuse.Replay, kiv.command.ReplayDevinfo)
// reach them through import kiv.heuristic._, so they live in that package.

import kiv.expr.Xov
import kiv.kivstate.{Devinfo, Options}
import kiv.proof.{Goalinfo, Seq, Tree, Treepath}
import kiv.proofreuse.Replayinfo
import kiv.simplifier.Datasimpstuff
import kiv.spec.Morphism

/**
 * The replay info of one goal, stored under "Replay": the old (sub)tree to replay on it and its
 * path in the old proof, the old goal infos of the tree's premises, the renaming from the old to
 * the new variables and the signature morphism found for the old conclusion (if any), and whether
 * every sequent replayed so far was almost equal to the old one.
 */
case class Lreplayheuinfo0(lreplaytree: Tree,
                           override val lreplaytreepath: Treepath,
                           lreplaygoalinfos: List[Goalinfo],
                           lreplayoptren: Option[(List[Xov], List[Xov])],
                           lreplayoptmorphism: Option[Morphism],
                           lreplayalmostequal: Boolean) extends Lheuinfo {
  override def lreplayheuinfop: Boolean = true
}

/**
 * The replay info of the whole proof, stored under "Replay": the options, the heuristics to
 * restore when replay ends, the share of steps replayed, the proofs replayed so far, the messages
 * about steps that could not be replayed, the simplifier rules of the old proof and the user's
 * extra functions.
 */
case class Replayheuinfo(replayoptions: Options,
                         override val replayoldheuristics: List[(String, Devinfo => Devinfo, (Seq, Goalinfo, Devinfo) => Devinfo)],
                         override val replayquotient: Int,
                         override val replaydone: List[String],
                         override val replayinfos: List[Replayinfo],
                         replaysimpstuff: Datasimpstuff,
                         replayuserfuns: List[Devinfo => Devinfo]) extends Heuinfo {
  override def setReplayinfos(infos: List[Replayinfo]): Heuinfo = copy(replayinfos = infos)
}
