package kiv.project

import scala.annotation.tailrec

import kiv.fileio.{GlobalFileDirNames, file}
import kiv.printer.Prettyprint.lformat
import kiv.util.{Fileerror, Signatureerror}
import kiv.util.Basicfuns.{fail, print_confirm}

object DevgraphFct {

  /**
   * The development graph of the project in the current directory (the file devgraph). If it
   * cannot be loaded, asks whether to try again and fails if not.
   */
  @tailrec def load_devgraph_til_ok() : Devgraph = {
    val file_name = GlobalFileDirNames.devgraph_file_name
    val result =
      try Right(file.load_obj(None, file_name).asInstanceOf[Devgraph])
      catch { case x @ (_ : Fileerror | _ : Signatureerror) => Left(x) }
    result match {
      case Right(dvg) => dvg
      case Left(x) =>
        if (!print_confirm(lformat("I cannot load the development graph~%~A.~%Reason: ~A~%Try again?",
                                   file.true_filename(file_name), x))) fail
        load_devgraph_til_ok()
    }
  }
}
