package kiv.tl

import kiv.expr.Xov
import kiv.prog.{Anydeclaration, Bcall, Call, Choose, Itlchoose, Proc, Prog, Rasg}

/**
 * The check that a program lies in the fragment the temporal-logic rules handle safely: every
 * procedure it calls is declared in decls, and it has infinite nondeterminism (choose, random
 * assignment) only where infnondetallowedp permits. The result is the declarations the program
 * uses (the bodies of the called procedures are checked too), None when it is not safe.
 */
trait SafeProg {
  this: Prog =>

  def tl_safep_prg_h(vlvars: List[Xov], decls: List[Anydeclaration], infnondetallowedp: Boolean): Option[List[Anydeclaration]] =
    safep_used(decls, infnondetallowedp, Nil)

  private def safep_used(decls: List[Anydeclaration], infnondetallowedp: Boolean,
                         used: List[Anydeclaration]): Option[List[Anydeclaration]] =
    this match {
      case _: Choose | _: Itlchoose | _: Rasg if !infnondetallowedp => None
      case Call(proc, _) => safe_call(proc, decls, infnondetallowedp, used)
      case Bcall(proc, _, _) => safe_call(proc, decls, infnondetallowedp, used)
      case _ => tl_subprogs.foldLeft(Option(used))((optused, prog) =>
        optused.flatMap(us => prog.asInstanceOf[SafeProg].safep_used(decls, infnondetallowedp, us)))
    }

  private def safe_call(proc: Proc, decls: List[Anydeclaration], infnondetallowedp: Boolean,
                        used: List[Anydeclaration]): Option[List[Anydeclaration]] =
    if (used.exists(_.declprocdecl.proc == proc)) Some(used)
    else decls.find(_.declprocdecl.proc == proc) match {
      case None => None
      case Some(decl) => decl.declprocdecl.prog match {
        case body: Prog => body.asInstanceOf[SafeProg].safep_used(decls, infnondetallowedp, used :+ decl)
        case _ => Some(used :+ decl)
      }
    }
}
