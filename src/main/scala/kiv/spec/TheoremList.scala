/*
 * Adds renaming and used-for checks to a theorem list, and the implicit conversion lets a plain
 * List[Theorem] call them. Unique naming strips special characters, then renames through
 * new_names_for_theorems.
 */
package kiv.spec

import kiv.latex._

import kiv.gui._

import kiv.fileio._
import kiv.util._
import kiv.util.Primitive._
import kiv.lemmabase.Lemmainfo
import TheoremList._

object TheoremList{
  implicit def toTheoremList(theoremlist: List[Theorem]): TheoremList = new TheoremList(theoremlist)
}

class TheoremList(val theoremlist: List[Theorem]) extends LatexSpecificationTheoremList with LoadFctTheoremList with EditTheoremList {
  def make_unique_theorems(xtra_exs: List[String]): List[Theorem]  = {
  val theos = theoremlist.map(x => x.setTheoremname(LegalNames.remove_special_characters(x.theoremname)))
  val in_names = theos.map(_.theoremname)
  //now I still have to get rid of duplicate names.
  val strs1 = ListFct.get_dups_once(in_names) ::: xtra_exs
  theos.new_names_for_theorems("", strs1)
}

  def new_names_for_theorems(prefix : String, ex_names : List[String]): List[Theorem] = {
    val news = Lemmainfo.new_udnames(prefix, theoremlist.map(_.theoremname), ex_names)
    // Map2 pairs names with theorems by position.
    Map2((x: String, q: Theorem) => q.setTheoremname(x), news, theoremlist) }

  /**
   * Keeps theorems whose partition_usedfors gives a nonempty second part.
   */
  def find_bad_used_fors = theoremlist.filterNot(_.partition_usedfors._2.isEmpty)

  /**
   * Keeps theorems that have any tag outside this fixed list.
   */
  def find_unknown_used_fors =
    theoremlist.filterNot(n_seq => detdifference(n_seq.theoremusedfors, List("s", "ls", "as", "ss",
      "las", "lss", "ws", "lws", "elim",
      "forward", "localforward",
      "cut", "localcut",
      "tl", "cp", "criticalpair",
      "smt", "nosmt")).isEmpty)
}
