/*
 * Patterns over procedure expressions are modelled here: the trait PatPExpr and its application
 * case PatPAp. PatPExpr gives every pattern a large set of kind tests that answer false, plus
 * accessors that throw Typeerror naming the runtime class. A subclass overrides the test and
 * accessors for its own kind, as PatPAp does with patpapp, patpfct and patptermlist. Matching,
 * signature, pattern-collection and rewriting behaviour come from the mixed-in traits, while typ,
 * is_tl_patprog and toPatExpr must be supplied by each concrete case.
 */
package kiv.mvmatch


import kiv.util.{Typeerror}
import kiv.util.KivType
import kiv.printer.Prepenv
import kiv.expr.Type
import kiv.expr.PExprorPatPExpr
import kiv.signature.CurrentsigPatPExpr
import kiv.signature.CurrentsigPatPAp
import kiv.command.PatternsPatPExpr
import kiv.command.PatternsPatPAp
import kiv.simplifier.RewriteFctPatPExpr


  trait PatPExpr extends KivType
                  with PExprorPatPExpr 
                  with ApplyPatMatchPatPExpr
                  with PatMatchingPatPExpr
                  with CompApplyPatMatchPatPExpr
                  with CompPatMatchingPatPExpr
                  with CurrentsigPatPExpr
                  with PatternsPatPExpr
                  with RewriteFctPatPExpr
                  { 
                     /**
                      * These kind tests all default to false, so a value can be asked whether it
                      * is a given kind without matching on its class; a subclass turns on only the
                      * tests for its own kind.
                      */
                     def patapp = false
                     def pattupp = false
                     def patallp = false
                     def patexp = false
                     def patlambdap = false
                     def patboxp = false 
                     def patdiap = false
                     def patsdiap = false
                     def pattypedapp = false
                     def patrgboxp = false
                     def patrgdiap = false
                     def patlastexcp = false
                     def patprimep = false
                     def patdprimep = false
                     def patalwp = false
                     def patstarp = false
                     def patevp = false
                     def patuntilp = false   
                     def patunlessp = false   
                     def patsustainsp = false   
                     def patsnxp = false   
                     def patwnxp = false   
                     def pattlprefixp = false
                     def patpallp = false
                     def patpexp = false
                     def patnumexprp = false
                     def patvarprogexprp = false
                     def exprmvp = false
                     def termmvp = false
                     def xmvp = false
                     def patconcreteprogp = false

		    //^psg1 ::= ^pif ^pexpr then ^pprog
                    def patparasg1p = false
		   //^psg3 ::= ^pif ^pexpr then ^pprog elif ^pexpr then ^pprog else ^pprog fi
		  // | ^pic ^pexpr then ^pprog else ^pprog ci
                    def patparasg3p = false
                    def patcompp = false
		//  | ^ppif ^pexpr then ^pprog else ^pprog fp
		//  | ^pif ^pexpr then ^pprog fi			
                   def patifp = false
                   def patitlifp = false
		//  | ^ppwhile ^pexpr do ^pprog od ^pexpr pp
                   def patwhilep = false
                   def patitlwhilep = false
		//  | ^ppwhile^p1 ^pexpr ^pprog do ^pprog od ^pexpr pwhilep
		 def patpstarp = false
       	        // | ^pwhile -> ^ploop
                 def patloopp = false 
                 def patcallp = false 
                 def patbcallp = false 
                 def patletp = false 
                 def patitlletp = false 

		 def patchoosep = false
                 def patitlchoosep = false
		//| ^ppforall ^pvarl pforallp ^pgenlimp ^pprog ^pattl ^pprog pp
                def patforallp = false
		
                def patiparp = false
		def patiparlp = false
		def patiparrp = false

		def patiparlbp = false 

		def patiparrbp = false
 
                def patrparp = false
		def patsparp = false
		def pataparp = false

                def patnfiparp = false
		def patnfiparlp = false
		def patnfiparrp = false

		def patnfiparlbp = false 
		def patnfiparrbp = false

                def patawaitp = false
		def patbreakp = false
	
		//| ^ppor ^pprog por ^pprog ror				
                def patporp = false
		def patitlporp = false

                 def patatomp = false   
        	 // | ^pexpr -> ^pexprprog			
                 def patexprprogp = false 
   
		//^pwait ::= ^pwhen ^pexpr do ^pprog od |
		//awaitprog
                def patwhenp = false

	        def patparasgp = false   
		def patlabprogp = false
		//| pverbatimfile ^ident ::= ^expr |
		//patverbatimpp
		//^pverbatimpp ::= pverbatim ^ident'[' ^expr, , ^expr ']' |
		//pverbatim ^ident'(' ')'  
		  def patreturnprogp = false   
		  def patannotatedp = false 
		  def patmatchprogp = false   
                  def patpapp = false 

                 def patexprp = false

                 def patprogp = false

		  /* Methods for PatPapp */ 
                 def patfct : PatExpr = throw Typeerror(List(this.simpleClassName + ".patfct undefined"))
		 // Like the other accessors below, this fails with a Typeerror built from simpleClassName,
		 // so calling it on the wrong kind names the actual class in the error.
		 def pattermlist : List[PatExpr] = throw Typeerror(List(this.simpleClassName + ".pattermlist undefined"))  

                 // PatPAp overrides patpfct and patptermlist with its constructor fields, so a
                 // caller should check patpapp before using them; on any other kind they throw.
                 def patpfct : PatPExpr = throw Typeerror(List(this.simpleClassName + ".patpfct undefined"))
		 def patptermlist : List[PatPExpr] = throw Typeerror(List(this.simpleClassName + ".patptermlist undefined"))  
                 
                 // Concrete patterns must decide this for themselves; PatPAp derives it from its
                 // parts.
                 def is_tl_patprog : Boolean

                 // Abstract here; PatPAp computes it from its function pattern rather than storing
                 // it.
                 def typ : Type 

                 def pattermp = false

                 // PatPAp implements this by always throwing.
                 def toPatExpr : PatExpr

}

    // Application of a procedure-expression pattern patpfct to the argument patterns patptermlist;
    // as a case class it gets structural equality over both fields.
    case class PatPAp(override val patpfct : PatPExpr,
                   override val patptermlist : List[PatPExpr]) extends KivType with PatPExpr with ApplyPatMatchPatPAp 
                                                                               with CurrentsigPatPAp
                                                                               with CompApplyPatMatchPatPAp
                                                                               with CompPatMatchingPatPAp
                                                                               with PatternsPatPAp
                                                                               { 
		  
                 /**
                  * Conversion is refused for every application, whatever its function and
                  * arguments.
                  */
                 def toPatExpr : PatExpr = throw Typeerror("Cannot convert PatPAp to PatExpr")

                 /**
                  * True only if the function pattern and every argument pattern are; with an empty
                  * argument list, forall gives true and the result is just patpfct.is_tl_patprog.
                  */
                 def is_tl_patprog = patpfct.is_tl_patprog && patptermlist.forall(_.is_tl_patprog)

                 /**
                  * Printing preparation is delegated to the Prepenv, which receives this node
                  * together with the enclosing container and position.
                  */
                 override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_patpap(container,pos,this)

                 /**
                  * The only kind test this class switches on; all other tests keep the trait's
                  * false.
                  */
                 override def patpapp = true

                 /**
                  * Takes the typ member of the function pattern's type; the argument patterns'
                  * types play no part, and if patpfct.typ itself throws, so does this.
                  */
                 override def typ = patpfct.typ.typ



}
