package kiv.prog

import kiv.expr.Xov
import kiv.spec.{Mapping, Sigmap}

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

  /**
   * Maps the procedure declaration with the simple mapping (see ApplyMappingProcdecl); the rest
   * carries over as in apply_mapping. The result is a declaration of the same kind, so it keeps
   * the type of this declaration.
   */
  def ap_simplehmap(hmap: Sigmap): this.type = {
    val sprocdecl = self.declprocdecl.ap_simplehmap(hmap)
    if (sprocdecl eq self.declprocdecl) this
    else (self match {
      case d: Declaration => d.copy(declprocdecl = sprocdecl)
      case d: Extdeclaration => d.copy(declprocdecl = sprocdecl)
      case d: LabOpdecl => d.copy(declprocdecl = sprocdecl)
      case d: Opdeclaration0 => d.copy(declprocdecl = sprocdecl)
    }).asInstanceOf[this.type]
  }
}
