/*
 * Starts KIV in expert mode on a second thread, prefixes a fixed list of project names with
 * several root paths, and passes the ?/flashix/ list to Devinfo.FixProjects before exiting.
 */
import jkiv.GlobalProperties
import jkiv.KIVSystem
import kiv.kivstate.Devinfo
import kiv.util.{GlobalOptions, KIVDynamicVariable}

object FixFlashix {
  def main(args : Array[String]) : Unit = {
    KIVDynamicVariable.setMainThread()
    GlobalOptions.expert = true

    GlobalProperties.initStatic(GlobalOptions.expert)

    new Thread(new KIVSystem(Thread.currentThread())).start() // starten

    val flprojects = List("concurrency/mutex", "concurrency/condition", "common", "mtd", "ubi-io", "ubi", "rbtree", "ebm-vol", "persistence-io", "wbuf", "binheap", "persistence", "btree", "gjournal", "afs", "aubifs", "cache", "locking", "posix")
    val flashixprojects = flprojects.map("?/flashix/" + _)
    val flashixnewprojects = flprojects.map("?/flashix-new/" + _)
    // drop(4) skips concurrency/mutex, concurrency/condition, common and mtd, so this list begins
    // with ubi-io.
    val codegenflashixprojects = flprojects.drop(4).map("?/codegen-flashix/" + _)

    Devinfo.FixProjects(flashixprojects)
    System.exit(0)
  }
}
