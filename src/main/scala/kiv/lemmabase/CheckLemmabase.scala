package kiv.lemmabase

import kiv.expr.Op
import kiv.gui.IOFunctions
import kiv.printer.Prettyprint.lformat
import kiv.signature.Currentsig

object CheckLemmabase {

  /** Merge option: a proved theorem of the current base is kept. */
  val merge_keep_if_proven = "Keep current theorem if it is proved"
  /** Merge option: the axioms of the current base are kept. */
  val merge_do_not_change_axioms = "Do not change axioms"

  /**
   * Shows, for each of the used operations, the specifications (with the part, e.g. "base")
   * whose signatures contain it.
   */
  def check_signature_view_used_symbols(used_ops : List[Op], usedres : List[(String, String, Currentsig)]) : Unit = {
    val strs = used_ops.map { op =>
      val users = usedres.filter(_._3.oplist.contains(op)).map(x => x._1 + " (" + x._2 + ")")
      lformat("~A~%    used in ~{~A~^, ~}", IOFunctions.format_op(op), users)
    }
    IOFunctions.print_long_info("Used symbols", lformat("Symbols used in this and super specifications:~2%"), strs)
  }
}
