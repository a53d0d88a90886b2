package kiv.lemmabase

import scala.annotation.tailrec

import kiv.fileio.{Directory, GlobalFileDirNames, file}
import kiv.fileio.Directory.concdir
import kiv.printer.Prettyprint.lformat
import kiv.proof.{Proofinfo, Tree}
import kiv.signature.Currentsig
import kiv.util.{Fileerror, Signatureerror}
import kiv.util.Basicfuns.{fail, print_confirm}

/**
 * Loading and saving the files of a theorem base (the file Base of a lemma directory, the proof
 * trees NAME-proof and their infos NAME-proof-info) and the lock of a lemma directory. The
 * ..._til_ok functions ask the user whether to try again when a file cannot be read or written,
 * and fail when he declines.
 */
object Basicfuns {

  /**
   * Runs load; on a file or signature error asks whether to try again (if askp, else the error is
   * thrown).
   */
  @tailrec private def til_ok[A](what : String, file_name : String, askp : Boolean)(load : => A) : A = {
    val result = try Right(load) catch { case x @ (_ : Fileerror | _ : Signatureerror) => Left(x) }
    result match {
      case Right(res) => res
      case Left(x) =>
        if (!askp) throw x
        if (!print_confirm(lformat("I cannot ~A~%~A.~%Reason: ~A~%Try again?", what, file_name, x))) fail
        til_ok(what, file_name, askp)(load)
    }
  }

  /** The theorem base of the lemma directory dir (empty if the directory holds none). */
  def load_lemmabase_til_ok(optcsig : Option[Currentsig], dir : Directory, askp : Boolean) : Lemmabase = {
    val lem_file = concdir(dir.truename, GlobalFileDirNames.global_lemma_filename)
    if (!file.file_existsp(lem_file)) Lemmabase.default_lemmabase.copy(lemmadir = dir)
    else til_ok("load the theorem base", lem_file, askp) {
      val base = file.load_obj(optcsig, lem_file).asInstanceOf[Lemmabase]
      base.copy(lemmadir = dir, basedate = file.file_write_date(lem_file))
    }
  }

  def load_dl_lemmabase_til_ok(dir : Directory, optcsig : Option[Currentsig], askp : Boolean) : Lemmabase =
    load_lemmabase_til_ok(optcsig, dir, askp)

  /** The theorem base of the lemma directory, loaded without a signature and without dialogs. */
  def load_lemmabase_no_fuss(dir : Directory) : Lemmabase = load_lemmabase_til_ok(None, dir, false)

  def load_tree_til_ok(file_name : String) : Tree =
    til_ok("load the proof", file_name, true)(file.load_obj(None, file_name).asInstanceOf[Tree])

  def load_proofinfo_til_ok(optcsig : Option[Currentsig], file_name : String) : Proofinfo =
    til_ok("load the proof info", file_name, true)(file.load_obj(optcsig, file_name).asInstanceOf[Proofinfo])

  /** The proof in file_name (a file NAME-proof) and its info (the file NAME-proof-info). */
  def load_proof_til_ok(optcsig : Option[Currentsig], file_name : String) : (Tree, Proofinfo) = {
    val info = load_proofinfo_til_ok(optcsig, file_name + "-info")
    (load_tree_til_ok(file_name), info)
  }

  @tailrec private def save_til_ok(obj : Any, file_name : String) : Unit = {
    val ok = try { file.save_obj(obj, file_name); true } catch {
      case x : Fileerror =>
        if (!print_confirm(lformat("I cannot save~%~A.~%Reason: ~A~%Try to save again?", file_name, x))) fail
        false
    }
    if (!ok) save_til_ok(obj, file_name)
  }

  def save_tree_til_ok(tree : Tree, file_name : String) : Unit = save_til_ok(tree, file_name)

  def save_proofinfo_til_ok(info : Proofinfo, file_name : String) : Unit = save_til_ok(info, file_name)

  /**
   * The proofs stored in the lemma directory: each file NAME-proof that has its NAME-proof-info,
   * as (NAME, proof, info).
   */
  def load_extern_proofs(dir : Directory) : List[(String, Tree, Proofinfo)] = {
    val files = file.list_directory(dir.truename)
    files.filter(f => f.endsWith(GlobalFileDirNames.proof_string) &&
                      files.contains(f.stripSuffix(GlobalFileDirNames.proof_string) + GlobalFileDirNames.proof_info_string))
         .sorted.map { f =>
           val (tree, info) = load_proof_til_ok(None, concdir(dir.truename, f))
           (f.stripSuffix(GlobalFileDirNames.proof_string), tree, info)
         }
  }

  /* {n The lock of a lemma directory: the file lock in it, naming who holds it. n} */

  private def lockfile(dir : Directory) : java.io.File =
    file.resolveKIVPath(concdir(dir.truename, GlobalFileDirNames.directory_lock))

  /** True if the directory is not locked. */
  def check_lockdir(dir : Directory) : Boolean = !lockfile(dir).exists

  /** Takes the lock of the directory; fails if another holds it for about half a minute. */
  def lockdir_wait(dir : Directory) : Unit = {
    val lock = lockfile(dir)
    val user = Option(file.current_user()).getOrElse("")
    @tailrec def attempt(n : Int) : Unit =
      if (!lock.createNewFile) {
        if (n == 0) fail
        Thread.sleep(1000)
        attempt(n - 1)
      }
    attempt(30)
    file.overwrite(user, lock.getPath)
  }

  def unlockdir(dir : Directory) : Unit = { lockfile(dir).delete(); () }
}
