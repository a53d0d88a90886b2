/*
 * Renames lemma references in a proof node's comment by passing the renaming map to the rule
 * argument kept in a Cosicomment's history.
 */
package kiv.lemmabase

import kiv.proof._
import kiv.util._

import scala.collection.mutable

trait RenameLemmasComment { self: Comment =>

  def rename_lemmas(renaming: mutable.HashMap[String, String]): Comment =
    this match {
      case Text(s) =>
        // Only a text comment reading normalize passes through unchanged; any other text raises a
        // Usererror.
        if (s == "normalize") self
        else throw Usererror("Internal error in comment.rename_lemmas: Textcomment, but rule not normalize")
      case c: Cosicomment =>
        val history = c.comhist
        val newhistrulearg = history.histrulearg.rename_lemmas(renaming)
        val new_history = history setHistrulearg newhistrulearg
        c.copy(comhist = new_history)
    }

}
