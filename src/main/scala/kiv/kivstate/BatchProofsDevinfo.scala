package kiv.kivstate

import kiv.command.Reusecompletecmdparam
import kiv.communication.{CosiCommand, ProveSomeStateCommand, ReplaySomeStateCommand}
import kiv.gui.IOFunctions.{read_lemmaname, read_lemmanames_pre}
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import kiv.util.Basicfuns.{fail, orl, print_info_anyfail}

/**
 * New proofs of theorems that already have one, and proofs of several theorems one after the
 * other: each theorem is proved (by the heuristics) or replayed as a proof of its own, then the
 * next one is queued as a command of its own, so that the windows stay up to date in between.
 */
trait BatchProofsDevinfo {
  self : Devinfo =>

  /** The theorems of the current unit that pass the test, chosen by the user. */
  private def ask_batch_theorems(label : String, test : kiv.lemmabase.Lemmainfo0 => Boolean) : List[String] = {
    val linfos = devinfobase.thelemmas.filter(test).sortBy(_.lemmaname)
    if (linfos.isEmpty) print_info_anyfail("Theorems", "There is no such theorem.")
    val names = read_lemmanames_pre(label, Nil, false, linfos.map(l => (l.lemmaname, l.lemmagoal, l.lemmacomment)),
                                    devinfosysinfo.is_specpt)
    if (names.isEmpty) fail
    names
  }

  /** Begins a new proof of the theorem (of one that the user chooses among those with a proof). */
  def Reprove(theoremname : Option[String]) : Devinfo =
    BeginProof(theoremname.getOrElse {
      val linfos = devinfobase.thelemmas.filter(_.proofexistsp).sortBy(_.lemmaname)
      if (linfos.isEmpty) print_info_anyfail("New proof", "There is no theorem with a proof.")
      read_lemmaname("Begin a new proof of which theorem?", linfos.map(l => (l.lemmaname, l.lemmagoal, l.lemmacomment)),
                     devinfosysinfo.is_specpt)._2
    })

  /** New proofs of the theorems with a proof that the user chooses, one after the other. */
  def ReproveSome() : Devinfo =
    BeginSomeProofs(Some(Reusecompletecmdparam(ask_batch_theorems("Begin new proofs of which theorems?", _.proofexistsp))))

  /** Proofs of the theorems (else of those that the user chooses among the unproved ones), one after the other. */
  def BeginSomeProofs(param : Option[Reusecompletecmdparam]) : Devinfo = {
    devinfosysinfo.check_currentproof()
    val names = param.map(_.reuselemmanames).getOrElse(
      ask_batch_theorems("Prove which theorems?", l => !l.is_axiom && !l.provedp))
    add_currentdevcommands(List(ProveSomeStateCommand(Reusecompletecmdparam(names))))
  }

  /**
   * Proves the first theorem by the heuristics as they are, keeps a proof that they close, closes
   * the proof and queues the others; after the last one the theorem base is saved.
   */
  def ProveSomeState(param : Reusecompletecmdparam) : Devinfo =
    batch_step(param.reuselemmanames, (devinfo, name) => {
      val devinfo1 = devinfo.BeginProof(name)
      if (devinfo1.devinfosysinfo.heuristics_disabledp) devinfo1 else devinfo1.run_heuristics
    }, rest => ProveSomeStateCommand(Reusecompletecmdparam(rest)))

  /** Replays the saved proof of the first theorem, as ProveSomeState proves it. */
  def ReplaySomeState(arg : Reusecompletecmdparam) : Devinfo =
    batch_step(arg.reuselemmanames, _.ReplayProof(_, None), rest => ReplaySomeStateCommand(Reusecompletecmdparam(rest)))

  /**
   * Runs prove on the first theorem; a proof with no open goal is kept in the theorem base. A
   * proof that fails leaves the theorem as it was. The rest is queued, else the base is saved.
   */
  private def batch_step(names : List[String], prove : (Devinfo, String) => Devinfo,
                         next : List[String] => CosiCommand) : Devinfo =
    names match {
      case Nil => this
      case name :: rest =>
        val devinfo = orl({
          val devinfo1 = prove(this, name)
          val devinfo2 = if (devinfo1.devinfosysinfo.sysstate.isInstanceOf[Nogoalstate]) devinfo1.UpdateProof else devinfo1
          devinfo2.CloseProof(false)
        }, this)
        if (rest.isEmpty) devinfo.FileSave() else devinfo.add_currentdevcommands(List(next(rest)))
    }
}
