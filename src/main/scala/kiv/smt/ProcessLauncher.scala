package kiv.smt

case class ProcessResult(output : List[String], error : List[String], exitStatus : Option[Int]) {

  def toDebugOutput() : List[String] = {
    List("Exit Status: " + exitStatus.toString, "Standard Output:") ++
    output.map("  " + _) ++ List("Standard Error:") ++ error.map("  " + _)
  }

  /**
   * Only standard output loses its first count lines; a larger count empties it.
   */
  def copyRemoveOutputLines(count : Int) : ProcessResult = {
    copy(output = output.drop(count))
  }
}

/** Runs an outside program with a text on its standard input and collects its output. */
object ProcessLauncher {

  /** Runs command with input on standard input; after timeoutMs (if given) the process is
   *  killed and its exit status is None. */
  def run(command: List[String], input: String, timeoutMs: Option[Long]): ProcessResult = {
    import scala.jdk.CollectionConverters._
    val process = new ProcessBuilder(command.asJava).start()
    def collect(in: java.io.InputStream): (Thread, java.util.List[String]) = {
      val lines = java.util.Collections.synchronizedList(new java.util.ArrayList[String]())
      val t = new Thread(() => {
        val reader = new java.io.BufferedReader(new java.io.InputStreamReader(in, "UTF-8"))
        Iterator.continually(reader.readLine()).takeWhile(_ != null).foreach(lines.add)
      })
      t.setDaemon(true); t.start()
      (t, lines)
    }
    val (outThread, out) = collect(process.getInputStream)
    val (errThread, err) = collect(process.getErrorStream)
    val writer = new java.io.OutputStreamWriter(process.getOutputStream, "UTF-8")
    try { writer.write(input); writer.close() } catch { case _: java.io.IOException => }
    val finished = timeoutMs match {
      case Some(ms) => process.waitFor(ms, java.util.concurrent.TimeUnit.MILLISECONDS)
      case None => process.waitFor(); true
    }
    if (!finished) process.destroyForcibly()
    outThread.join(1000); errThread.join(1000)
    ProcessResult(out.asScala.toList, err.asScala.toList, if (finished) Some(process.exitValue) else None)
  }
}
