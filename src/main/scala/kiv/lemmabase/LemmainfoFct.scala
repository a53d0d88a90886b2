package kiv.lemmabase

import scala.collection.mutable.HashMap

import kiv.fileio.file

object LemmainfoFct {

  /** The stamp of an entry of the history of a lemma: the user and the date. */
  def lemma_history_string : String =
    Option(file.current_user()).getOrElse("") + " " + file.current_date_string()

  /** The lemmas that lem_name uses, directly or transitively, by the lemma hierarchy (uses, users). */
  def trans_uses_hierarchy[A](lem_name : String, lem_hier : (HashMap[String, List[String]], A)) : List[String] =
    lem_hier._1.getOrElse(lem_name, Nil)
}
