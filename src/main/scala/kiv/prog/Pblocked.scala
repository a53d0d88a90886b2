/*
 * Singleton program, also usable as a pattern, that answers true to pblockedp, hands preprocessing
 * to the environment's prep_pblocked and has unit type.
 */
package kiv.prog

import kiv.expr.Type
import kiv.mvmatch.PatProg
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature._

case object Pblocked extends Prog with PatProg {

   /**
    * Returns the singleton itself, so every blocked program built here is the same object.
    */
   def NPblocked: Prog = this

  /**** predicates ****/
   override def pblockedp = true

  /**** preprocessing ****/
   override def prep(container: Any,
                    pos: Int,
                    pe: Prepenv): Prepobj = pe.prep_pblocked(container, pos, this)

  /**** type and checking ****/
   def typ = GlobalSig.unit_type
   def optreturntype: Option[Type] = None

}
