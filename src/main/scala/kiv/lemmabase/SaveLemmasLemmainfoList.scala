/*
 * Writes proof trees and proof info files for lemmas flagged for saving. It walks the list
 * recursively and reports progress for each tree it saves.
 */
package kiv.lemmabase

import kiv.fileio.Directory
import kiv.gui.{DialogFct, file}
import kiv.printer.Prettyprint
import kiv.proof.Proofinfo
import kiv.lemmabase.Basicfuns.{save_proofinfo_til_ok, save_tree_til_ok}
import kiv.lemmabase.LemmainfoList.toLemmainfoList

trait SaveLemmasLemmainfoList {
  self: LemmainfoList =>

  /**
   * x is the next progress number and all is the number of trees to save. x grows only for lemmas
   * with savetreep, so with the flags tree, info-only, tree the messages read 1 of 2 and 2 of 2.
   */
  def save_some_proofs_h[A](x: Int, all: A, directory: Directory, keep_versionsp: Boolean) {
    if (lemmainfolist.nonEmpty) {
      val new_x = if (lemmainfolist.head.savetreep || lemmainfolist.head.saveinfosp) {
        val linfo = lemmainfolist.head
        val proof_file = Prettyprint.lformat("~A~A", directory.truename, linfo.prooffilename)
        val infos_file = Prettyprint.lformat("~A~A", directory.truename, linfo.infofilename)
        if (linfo.savetreep) DialogFct.write_status(Prettyprint.lformat("Saving proof for ~A (~A of ~A).", linfo.lemmaname, x, all))

        val save_info = Proofinfo(linfo.lemmaproofinfo.proofgoalinfos.map(_.cosicomment_info), linfo.lemmaproofinfo.proofextras)

        // With keep_versionsp, the existing proof file is renamed before the new info and tree
        // overwrite their files.
        if (keep_versionsp) {
          if (linfo.savetreep) file.rename_proof_file(proof_file, infos_file)
        }
        save_proofinfo_til_ok(save_info, infos_file)
        if (linfo.savetreep) save_tree_til_ok(linfo.lemmaproof, proof_file)
        // only saved trees count towards the progress counter
        x + (if (linfo.savetreep) 1 else 0)
      } else x
      lemmainfolist.tail.save_some_proofs_h(new_x, all, directory, keep_versionsp)
    }
  }

  def save_some_proofs(directory: Directory, keep_versionsp: Boolean) {
    lemmainfolist.save_some_proofs_h(1, lemmainfolist.count(_.savetreep), directory, keep_versionsp)
  }

}
