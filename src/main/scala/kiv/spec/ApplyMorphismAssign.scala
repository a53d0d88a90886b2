/*
 * Renames the variable and maps the term of each assignment form, returning self when both come
 * back as the same objects.
 */
package kiv.spec

import kiv.prog.{Asg, Assign, Casg, Rasg}

trait ApplyMorphismAssign {
    self : Assign =>
     def ap_morphism(morphism : Morphism) : Assign = self match {
        case Asg(vari, term) => 
          val svar = vari.ap_morphism_xov(morphism)
          val sterm = term.ap_morphism(morphism) 
          if((vari eq svar) && (term eq sterm)) self
          else Asg(svar, sterm)
        // Rasg has no term, so only the variable is compared.
        case Rasg(vari) => 
          val svar = self.vari.ap_morphism_xov(morphism)
          if(vari eq svar) self
          else Rasg(svar)
        // Casg follows the same steps as Asg and is rebuilt with its own constructor.
        case Casg(vari, term) => 
          val svar = vari.ap_morphism_xov(morphism)
          val sterm = term.ap_morphism(morphism) 
          if((vari eq svar) && (term eq sterm)) self
          else Casg(svar, sterm)
     }

}
