package kiv.lemmabase

import scala.annotation.tailrec

import kiv.kivstate.Systeminfo
import kiv.util.Basicfuns.fail

/** Cycles in the relation "the proof of a lemma uses a lemma". */
object DetectCycle {

  /**
   * A path of used lemmas from one of starts to goal (the start first, goal last), where uses
   * gives the lemmas that the proof of a lemma uses.
   */
  def uses_path(uses : String => List[String], starts : List[String], goal : String) : Option[List[String]] = {
    // breadth first, with the path (reversed) to each lemma met
    @tailrec def search(todo : List[List[String]], seen : Set[String]) : Option[List[String]] = todo match {
      case Nil => None
      case path :: rest =>
        if (path.head == goal) Some(path.reverse)
        else {
          val next = uses(path.head).filterNot(seen.contains).distinct
          search(rest ::: next.map(_ :: path), seen ++ next)
        }
    }
    search(starts.distinct.map(List(_)), starts.toSet)
  }

  def uses_of(lemmas : List[Lemmainfo0]) : String => List[String] = {
    val table = lemmas.map(linfo => (linfo.lemmaname, linfo.usedlemmas)).toMap
    name => table.getOrElse(name, Nil)
  }

  /**
   * A cycle through one of the lemmas of tosave in lemmas, as the list of its lemma names (the
   * first one again at the end); fails if there is none.
   */
  def detect_any_circle_lemmas(tosave : List[Lemmainfo0], lemmas : List[Lemmainfo0]) : List[String] = {
    val uses = uses_of(lemmas)
    tosave.iterator.map(linfo => uses_path(uses, uses(linfo.lemmaname), linfo.lemmaname).map(linfo.lemmaname :: _))
          .collectFirst { case Some(circle) => circle }.getOrElse(fail)
  }
}

trait DetectCycleLemmabase { self : Lemmabase =>

  /** A cycle of used lemmas in the base; fails if there is none. */
  def has_cycle_base : List[String] = DetectCycle.detect_any_circle_lemmas(thelemmas, thelemmas)

  /** True if the proof of proofname may not use the lemmas names, since they use it (or are it). */
  def lemmas_cyclic_for_current_proofp(names : List[String], proofname : String) : Boolean =
    DetectCycle.uses_path(DetectCycle.uses_of(thelemmas), names, proofname).isDefined

  /** Fails if the current proof may not use the lemma. */
  def detect_cycle_fail(lem_name : String, sysinfo : Systeminfo) : Unit =
    detect_cycle_fail_some(List(lem_name), sysinfo)

  /** Fails if the current proof may not use the lemmas. */
  def detect_cycle_fail_some(lem_names : List[String], sysinfo : Systeminfo) : Unit =
    if (lemmas_cyclic_for_current_proofp(lem_names, sysinfo.proofname)) fail
}
