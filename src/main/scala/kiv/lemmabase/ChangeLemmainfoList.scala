package kiv.lemmabase

import kiv.kivstate.Systeminfo
import kiv.project.Unitname
import kiv.signature.Currentsig
import kiv.spec.Theorem
import kiv.util.Primitive.{adjoin, mapremove}

trait ChangeLemmainfoList { self : LemmainfoList =>

  /**
   * The lemmas with the goals, comments and features of the theorems (of existing lemmas). A
   * lemma whose goal changes gets the history entry (if logged) and, if it has a proof,
   * Seqchanged; the lemmas that use it get Usedchanged. Without change_alwaysp a theorem that
   * changes nothing leaves its lemma as it is.
   */
  def change_lemmas_intern(theos : List[Theorem], change_alwaysp : Boolean, sysinfo : Systeminfo) : List[Lemmainfo0] = {
    val logp = sysinfo.sysoptions.loghistoryfortheoremsp
    val pairs = theos.map { th =>
      val linfo = get_lemma(th.theoremname)
      val goal = Seqgoal(th.theoremseq)
      val unchanged = goal == linfo.lemmagoal && th.theoremcomment == linfo.lemmacomment &&
                      th.theoremusedfors == linfo.simpfeatures
      if (unchanged && !change_alwaysp) (linfo, linfo)
      else {
        val histinfo = if (logp && goal != linfo.lemmagoal) Lemmainfo.update_lemma_history(linfo.histinfo, th.theoremseq.toString)
                       else linfo.histinfo
        (linfo.copy(lemmagoal = goal, lemmacomment = th.theoremcomment, simpfeatures = th.theoremusedfors,
                    histinfo = histinfo), linfo)
      }
    }
    change_linfos_intern(pairs, sysinfo.sysunitname)._1
  }

  /**
   * Replaces each old lemma info (second) by the new one (first). A lemma whose goal changed and
   * that has a proof gets Seqchanged, the lemmas using it get Usedchanged. Gives the new lemmas,
   * the names of the lemmas whose goal changed and the names of the lemmas made invalid by it (all
   * in the theorem base of the unit unit_name).
   */
  def change_linfos_intern(pairs : List[(Lemmainfo0, Lemmainfo0)], unit_name : Unitname) : (List[Lemmainfo0], List[String], List[String]) = {
    val newinfos = pairs.map { case (newl, oldl) => (oldl.lemmaname, (newl, newl.lemmagoal != oldl.lemmagoal)) }.toMap
    val goalchanged = pairs.filter { case (newl, oldl) => newl.lemmagoal != oldl.lemmagoal }.map(_._2.lemmaname)
    var users : List[String] = Nil
    val lemmas = lemmainfolist.map { linfo =>
      val linfo1 = newinfos.get(linfo.lemmaname) match {
        case Some((newl, true)) if newl.proofexistsp || newl.proofstoredp =>
          newl.copy(validity = adjoin(Seqchanged, newl.validity))
        case Some((newl, _)) => newl
        case None => linfo
      }
      val used = linfo1.usedlemmas.filter(goalchanged.contains)
      if (used.isEmpty) linfo1
      else { users ::= linfo1.lemmaname; linfo1.add_to_invalid_some_usedchanged(used) }
    }
    (lemmas, goalchanged, users.reverse)
  }

  /** The lemmas whose goals are not over the signature csig, each with the reason. */
  def get_siginvalid_lemmainfos(unit_name : Unitname, csig : Currentsig) : List[(Lemmainfo0, String)] =
    mapremove((linfo : Lemmainfo0) => linfo.check_siginvalid_lemmainfo_fail(unit_name, csig), lemmainfolist.filterNot(_.lemmagoal.nogoalp))
}
