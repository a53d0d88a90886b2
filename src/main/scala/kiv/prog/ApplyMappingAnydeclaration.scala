package kiv.prog

import kiv.expr.Xov
import kiv.spec.Mapping

trait ApplyMappingAnydeclaration { self: Anydeclaration =>
  /**
   * Maps the procedure declaration (see ApplyMappingProcdecl); names, comments, properties, types,
   * labels, actions and contracts carry over.
   */
  def apply_mapping(mapping: Mapping, genvars: List[Xov], actvars: List[Xov]): Anydeclaration = {
    val sprocdecl = self.declprocdecl.apply_mapping(mapping, actvars)
    if (sprocdecl eq self.declprocdecl) self
    else self match {
      case d: Declaration => d.copy(declprocdecl = sprocdecl)
      case d: Extdeclaration => d.copy(declprocdecl = sprocdecl)
      case d: LabOpdecl => d.copy(declprocdecl = sprocdecl)
      case d: Opdeclaration0 => d.copy(declprocdecl = sprocdecl)
    }
  }
}
