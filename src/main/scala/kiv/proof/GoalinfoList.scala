package kiv.proof

import kiv.lemmabase.TocosiGoalinfoList
import kiv.util.KivType

import scala.language.implicitConversions

/**
 * The goal infos of a proof, as one object.
 */
case class GoalinfoList(goalinfolist : List[Goalinfo]) extends KivType with TocosiGoalinfoList {

  /**
   * How often each lemma of the theorem base closes a goal, in the order of first use.
   */
  def lemmacount : List[(String, Int)] = {
    val names = goalinfolist.filter(g => g.goaltype == Lemmagoaltype && !g.goaltypeinfo.prooflemmagoaltypeinfop).map(_.goaltypeinfo.thelemmagtinfo)
    names.distinct.map(name => (name, names.count(_ == name)))
  }
}

object GoalinfoList {
  implicit def toGoalinfoList(goalinfos : List[Goalinfo]) : GoalinfoList = GoalinfoList(goalinfos)
}
