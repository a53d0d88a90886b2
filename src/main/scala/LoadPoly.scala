/*
 * Starts KIV in expert mode, changes into the polyseparation library project, builds its
 * development graph and saves it under the name devgraph, then exits.
 */
import jkiv.{GlobalProperties, KIVSystem}
import kiv.fileio.file
import kiv.project.{Create, Devgraph}
import kiv.util.GlobalOptions

object LoadPoly {
  def main(args : Array[String]) : Unit = {
    GlobalOptions.expert = true

    GlobalProperties.initStatic(GlobalOptions.expert)

    new Thread(new KIVSystem(Thread.currentThread())).start() // starten
    val projectdir = "?/lib/polyseparation"

    file.cd(projectdir)
    val dvg: Devgraph = Create.create_devgraph(projectdir)._2
    file.save_obj(dvg,"devgraph")
    println("Done")

    System.exit(0)
  }
}
