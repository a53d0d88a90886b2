/*
 * Maps a morphism over both sides of a sequent, and can adjust a sequent to a current signature.
 * ap_morphism returns self when both formula lists come back as the same objects, and otherwise
 * builds a new sequent via TreeConstrs.mkseq. apply_morphism and apply_morphism_axiom add orl
 * alternatives that differ only in their Typeerror text.
 */
package kiv.spec

import kiv.proof.{Seq, TreeConstrs}
import kiv.expr.Expr
import kiv.util.Primitive.smapcar
import kiv.util.Basicfuns.orl
import kiv.util.Typeerror
import kiv.signature.Currentsig

trait ApplyMorphismSeq {
    self : Seq =>
     def ap_morphism(morphism : Morphism) : Seq ={
        	val sant = smapcar((x: Expr) => x.ap_morphism(morphism), ant)
                val ssuc = smapcar((x: Expr) => x.ap_morphism(morphism), suc)
                if((self.ant eq sant) && (self.suc eq ssuc)) self
                else TreeConstrs.mkseq(sant, ssuc)
     }

     def apply_morphism(morphism: Morphism): Seq =
       orl(ap_morphism(morphism), throw Typeerror(List("failure in apply-morphism-on-seq")))

     def apply_morphism_axiom(morphism: Morphism): Seq =
       orl(ap_morphism(morphism), throw Typeerror(List("failure in apply-morphism-on-axiom")))
     // Asks the sequent's own signature to check itself against csig, which also gives an optional
     // morphism. That morphism, if present, is applied, and the check result is passed on
     // unchanged.
     def try_to_adjust_to_cursig(csig: Currentsig) : (Boolean, Option[Morphism], Seq) = {
       val (sigokp, optmorphism) = self.currentsig.objcsig_over_csigp_morph(csig)
     (sigokp, optmorphism, if(!optmorphism.isEmpty) self.ap_morphism(optmorphism.get) else self)
     }

}
