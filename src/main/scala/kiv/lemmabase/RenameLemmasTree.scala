/*
 * Rebuilds a proof tree bottom-up, renaming lemma references in each inner node's comment while
 * keeping conclusions and value instances. Sequent leaves are returned unchanged.
 */
package kiv.lemmabase

import kiv.proof._
import scala.collection.mutable

trait RenameLemmasTree { self: Tree =>

  def rename_lemmas(renaming: mutable.HashMap[String, String]): Tree =
    if (seqp) self
    else {
      // Subtrees are renamed first, so each rebuilt node gets already-renamed children.
      val nsubtrees = subtr map (_.rename_lemmas(renaming))
      val newcom = comment.rename_lemmas(renaming)
      this match {
        case Ttree(concl, _, valinstances, _, _) => TreeConstrs.mkttree(concl, nsubtrees, valinstances, newcom)
        case _: Vtree => TreeConstrs.mkvtree(concl, nsubtrees, newcom)
        case Btree(concl, _, valinstances, _, _) => TreeConstrs.mkbtree(concl, nsubtrees, valinstances, newcom)
        case _: Seq => ???
      }
    }

}
