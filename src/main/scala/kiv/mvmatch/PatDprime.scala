/*
 * Pattern expression wrapping another pattern, reusing its type and answering true to patdprimep.
 */
package kiv.mvmatch

import kiv.expr._
import kiv.util._
import kiv.printer.{Prepobj, Prepenv}

case class PatDprime(override val patfma: PatExpr) extends KivType with PatExpr 
             {override def typ:Type = patfma.typ 
	      /**
	       * Printing defers to the environment's dedicated handler for this node.
	       */
	      override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_patdprime(container, pos, this)
      override def patdprimep = true}
