/*
 * Maps a morphism over four declaration shapes, renaming the procedure declaration and any
 * contract. Names, labels, operation types, actions and comments are copied unchanged.
 */
package kiv.spec

import kiv.prog._

trait ApplyMorphismAnydeclaration {
  self : Anydeclaration =>
    def ap_morphism(morphism : Morphism) : Anydeclaration = self match {
      case Declaration(declname, declprocdecl, declcomment) =>
        Declaration(declname, declprocdecl ap_morphism morphism, declcomment)

      case LabOpdecl(declname, optlabel, declprocdecl, optype, optaction, contract, declcomment) =>
        val contract_morph = contract.map(_.ap_morphism(morphism))
        LabOpdecl(declname, optlabel, declprocdecl ap_morphism morphism, optype, optaction, contract_morph, declcomment)

      // An Extdeclaration comes back as a plain Declaration; its third field does not appear in
      // the result.
      case Extdeclaration(declname, declprocdecl, _, declcomment) =>
        Declaration(declname, declprocdecl ap_morphism morphism, declcomment)

      case Opdeclaration0(declname, declprocdecl, decltype, contract, declcomment) =>
        val contract_morph = contract.map(_.ap_morphism(morphism))
        Opdeclaration0(declname, declprocdecl ap_morphism morphism, decltype, contract_morph, declcomment)
    }
      
}
