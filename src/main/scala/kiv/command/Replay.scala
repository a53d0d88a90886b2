package kiv.command

import kiv.kivstate.{Devinfo, Systeminfo}
import kiv.lemmabase.Lemmabase
import kiv.proof.{Goalinfo, Seq, Tree}
import kiv.simplifier.Csimprule

/** The replay heuristic as the command that starts a replay selects it. */
object Replay {

  /**
   * The heuristic "Replay": nothing to prepare (the replay command stores the infos first), and
   * each goal is replayed from the old proof.
   */
  val replay_heuristic: List[(String, Devinfo => Devinfo, (Seq, Goalinfo, Devinfo) => Devinfo)] =
    List(("Replay", (devinfo: Devinfo) => devinfo,
          (seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo) => kiv.proofreuse.Replay.h_replay_proof(seq, goalinfo, devinfo)))

  /**
   * The local simplifier and forward rules (sequents of this theorem base) that the steps of the
   * old proof used, each once, in the order the steps are found (root first).
   */
  def compute_locsfseqs(goal_infos: List[Goalinfo], tree: Tree, sysinfo: Systeminfo, base: Lemmabase): List[Csimprule] = {
    def used(tr: Tree): List[Csimprule] =
      if (tr.seqp) Nil
      else {
        val here =
          if (tr.comment.cosicommentp)
            tr.comment.comhist.histextras.flatMap(extra =>
              if (extra.concretesimprulesp) extra.theconcretesimprules.filter(cs => cs.csimpseqp || cs.csimpforwardp)
              else Nil)
          else Nil
        here ::: tr.subtr.flatMap(used)
      }
    used(tree).distinct
  }
}
