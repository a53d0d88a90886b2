/*
 * Rechecks a stored proof against its lemma: if the proof's conclusion no longer matches the goal,
 * Seqchanged joins the validity, and without a stored proof the check fails.
 */
package kiv.lemmabase

import kiv.util._


trait CheckLemmabaseLemmainfo { this: Lemmainfo0 =>

    import kiv.util.Basicfuns._

    def check_linfo[A](base: A): Lemmainfo0 = {
               if (proofstoredp){
               val tree = lemmaproof
               val val0 = validity
               val val1 = if (Seqgoal(tree.concl_2) == lemmagoal) List() else List(Seqchanged)
               val valx = List()
               val newv = Primitive.mk_union(List(val0,val1,valx))
               copy(validity = newv)
  } else fail
  }
}
