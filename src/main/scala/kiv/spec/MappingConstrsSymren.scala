package kiv.spec

import kiv.module.Isexpr

/** A renaming as the symbol map that maps the renamed symbol to its new name(s). */
trait MappingConstrsSymren {
  this: Symren =>

  def symrentosymmap: Symmap = this match {
    case r: Sortren => r.sortrentosortmap
    case Opren(op, renop, com) => Opmap(op, List(Isexpr(renop.toInstOp)), com)
    case Extopren(op, renoplist, com) => Opmap(op, renoplist.map(o => Isexpr(o.toInstOp)), com)
    case Procren(proc, renproc, com) => Procmap(proc, renproc, com)
    case Varren(vari, renvar, com) => Varmap(vari, List(renvar), com)
    case Extvarren(vari, renvarlist, com) => Varmap(vari, renvarlist, com)
  }
}
