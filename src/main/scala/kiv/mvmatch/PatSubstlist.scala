/*
 * A pattern-level substitution: a list of pattern variables paired by position with a list of
 * pattern terms, which adjust_substlist can extend so that it covers every free variable of a
 * lemma sequent.
 */
package kiv.mvmatch

import kiv.expr.{Acmatch, Xov}
import kiv.heuristic.Pattern
import kiv.proof.Seq
import kiv.command.PatternsPatSubstlist
import kiv.signature.CurrentsigPatSubstlist
import kiv.printer.Prettyprint._
import kiv.util.Primitive._
import kiv.util.Basicfuns._
import kiv.util.KivType

case class PatSubstlist(patsuvarlist : List[PatExpr], 
                        patsutermlist : List[PatExpr]) 
     extends KivType with CurrentsigPatSubstlist with PatMatchingPatSubstlist with PatternsPatSubstlist with ApplyPatMatchPatSubstlist
{
 // replaces pattern variables by the lemma's free variables of the same name and
 // appends the remaining lemma variables, with their types instantiated, on both sides
 def adjust_substlist(lem_seq : Seq, pattern : Pattern) = {
   val lemvars = lem_seq.free
   val su_vars0 = patsuvarlist
   // Xov entries are swapped for the lemma's own variable with the same xovsym, so the set
   // differences below compare against the lemma's variables; other entries stay as they are.
   val su_vars = su_vars0.map(patvar => patvar match {case xov:Xov => lemvars.find(_.xovsym == xov.xovsym).getOrElse(xov); case _ => patvar})
   // A non-empty difference means the pattern substitutes a variable the lemma lacks; this is
   // reported and the call fails.
   if(detdifference_eq(su_vars, lemvars) != Nil)
      {println(lformat("Extra variables ~A in patspec~2%~A",
                       detdifference_eq(su_vars, lemvars), pattern));fail}

   val mis_vars = detdifference_eq(lemvars, su_vars)
   // Variable types are matched position-wise against term types; the resulting type substitution
   // instantiates the uncovered variables, e.g. lemma vars [x, y] with su_vars [x] gives vars [x,
   // y] and terms [t, y'].
   val opttysu = Acmatch.match_typelist(su_vars.map(_.typ), patsutermlist.map(_.typ))
   if(opttysu.isEmpty)
   {println(lformat("Types ~{~A~^, ~} of lemma variables do not match types ~{~A~^, ~} of terms in patspec~2%~A",
                    su_vars.map(_.typ), patsutermlist.map(_.typ), pattern));fail}
   val imis_vars = mis_vars.map(_.typesubst_xov(opttysu.get))
   PatSubstlist(su_vars:::mis_vars, patsutermlist:::imis_vars)
 }
}
