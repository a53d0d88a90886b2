/*
 * Renames the declared variable and maps the initial term of a variable declaration, returning
 * self when neither changed by identity; Rvardecl has only the variable.
 */
package kiv.spec

import kiv.prog.{Rvardecl, Vardecl, Vdecl}

trait ApplyMorphismVdecl  {
  self : Vdecl =>
  def ap_morphism(morphism : Morphism) : Vdecl = self match {
      case Vardecl(vari, term) => 
          val svar = self.vari.ap_morphism_xov(morphism)
          val sterm = term.ap_morphism(morphism) 
          if((self.vari eq svar) && (term eq sterm)) self
          else Vardecl(svar, sterm)
       case _: Rvardecl => 
          val svar = self.vari.ap_morphism_xov(morphism)
          if(self.vari eq svar) self
          else Rvardecl(svar)

     } 

}
