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
